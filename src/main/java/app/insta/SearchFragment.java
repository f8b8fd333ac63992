/*
 * Lists search suggestions received over the default EventBus and opens a profile or hashtag
 * screen when one is tapped. The fragment is registered only between onStart and onStop, and each
 * delivery replaces the stored lists and the adapter's data. Registration begins in onStart, after
 * onViewCreated has built the adapter, so onSearchResults finds the adapter in place.
 */
package app.insta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapters.SearchResultAdapter;

import com.factor.bouncy.BouncyRecyclerView;
import com.elrivik.tamilandastickers.insta.activity.HashTagActivity;
import com.elrivik.tamilandastickers.insta.activity.ProfileActivity;
import com.elrivik.tamilandastickers.insta.model.instamodel.SuggestionModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import constants.SuggestionTypes;

import com.elrivik.kada.R;

public final class SearchFragment extends Fragment {
   /**
    * A single shared factory, created in the static initializer, that builds instances with their
    * argument bundle.
    */
   public static final Factory factory;
   private SearchResultAdapter adapter;
   /**
    * Both lists start empty in setupRecyclerView. onSearchResults sets them to the same list
    * object, so they stay equal unless something else assigns one of them.
    */
   public List<SuggestionModel> suggestions;
   public List<SuggestionModel> filteredSuggestions;
   public Map<Integer, View> viewCache;
   private final SearchResultAdapter.SearchResultListener adapterListener;

   public SearchFragment() {
      // Passing the layout id to the super constructor lets Fragment inflate the view, so no
      // onCreateView override is needed.
      super(com.elrivik.kada.R.layout.fragment_slider_search);
      this.viewCache = new LinkedHashMap();
      this.adapterListener = new SearchResultAdapter.SearchResultListener() {
         @Override
         public void onSuggestionClicked(final SuggestionModel suggestionModel) {
            // Only users and hashtags open a screen; any other type breaks out of the block before
            // an intent is built, so the tap does nothing. For a user, the suggestion's username
            // goes into the "username" extra for ProfileActivity; for a hashtag, the same field
            // goes into the "hashtag" extra for HashTagActivity.
            Label_0133: {
               Intent intent;
               String s;
               if (suggestionModel.getSuggestionType() == SuggestionTypes.TYPE_USER) {
                  intent = new Intent(SearchFragment.this.requireContext(), ProfileActivity.class);
                  s = "username";
               }
               else {
                  if (suggestionModel.getSuggestionType() != SuggestionTypes.TYPE_HASHTAG) {
                     break Label_0133;
                  }
                  intent = new Intent(SearchFragment.this.requireContext(), HashTagActivity.class);
                  s = "hashtag";
               }
               intent.putExtra(s, suggestionModel.getUsername());
               SearchFragment.this.startActivity(intent);
            }
         }
      };
   }

   static {
      factory = new Factory();
   }

   /**
    * Both lists are reset to fresh empty lists each time the view is created.
    */
   private final void setupRecyclerView() {
      this.setSuggestions(new ArrayList<SuggestionModel>());
      this.setFilteredSuggestions(new ArrayList<SuggestionModel>());
      final Context context = this.requireContext();
      this.adapter = new SearchResultAdapter(context, this.adapterListener);
      final BouncyRecyclerView bouncyRecyclerView = (BouncyRecyclerView)this.findCachedView(R.id.recyclerSearch);
      bouncyRecyclerView.setAdapter(this.adapter);
      ((BouncyRecyclerView)this.findCachedView(R.id.recyclerSearch)).setLayoutManager(new LinearLayoutManager(this.requireContext()));
   }

   @Override
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      final Bundle arguments = this.getArguments();
      if (arguments != null) {
         // A missing "param1" entry becomes the string "null" through String.valueOf.
         this.setType(String.valueOf(arguments.getString("param1")));
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Paired with unregister in onStop, so events arrive only while the fragment is started and
      // the subscriber does not stay registered after it stops.
      EventBus.getDefault().register(this);
   }

   @Override
   public void onStop() {
      super.onStop();
      EventBus.getDefault().unregister(this);
   }

   @Override
   public void onViewCreated(final View view, final Bundle bundle) {
      super.onViewCreated(view, bundle);
      this.setupRecyclerView();
   }

   public void clearViewCache() {
      this.viewCache.clear();
   }

   public View findCachedView(final int i) {
      final Map<Integer, View> viewCache = this.viewCache;
      View view;
      View root;
      if ((view = viewCache.get(i)) == null && (root = this.getView()) != null && (view = root.findViewById(i)) != null) {
         viewCache.put(i, view);
      }
      return view;
   }

   /**
    * Search results posted by SearchActivity replace the list shown.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onSearchResults(final ArrayList<SuggestionModel> results) {
      // The same list object is stored in both fields and passed to the adapter, without a copy.
      this.setSuggestions(results);
      this.setFilteredSuggestions(results);
      this.adapter.setSuggestions(results);
   }

   public final void setSuggestions(final List<SuggestionModel> suggestions) {
      this.suggestions = suggestions;
   }

   public final void setFilteredSuggestions(final List<SuggestionModel> filteredSuggestions) {
      this.filteredSuggestions = filteredSuggestions;
   }

   public final void setType(final String s) {
      // The value is not kept.
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Puts the value under "param1", the key that onCreate reads back.
       */
      public final SearchFragment newInstance(final String s) {
         final SearchFragment searchFragment = new SearchFragment();
         final Bundle bundle = new Bundle();
         bundle.putString("param1", s);
         searchFragment.setArguments(bundle);
         return searchFragment;
      }
   }
}
