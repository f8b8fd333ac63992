/*
 * Binds each suggestion to a row with a round image, a title and a summary, and chooses the
 * content by suggestion type. setSuggestions swaps in the caller's list and redraws every row. A
 * click on a row's main layout looks up the suggestion at the holder's current adapter position
 * and hands it to the listener. The list and the shown rows must therefore stay in step.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jackandphantom.circularimageview.RoundedImage;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.instamodel.SuggestionModel;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import constants.SuggestionTypes;
import network.ToastUtils;

/**
 * Lists search suggestions for users or hashtags; the list starts empty and setSuggestions
 * replaces it.
 */
public final class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    @NotNull
    private final Context context;

    /**
     * Receives the suggestion object itself on click, not its position.
     */
    @NotNull
    private final SearchResultListener listener;

    /**
     * Holds the caller's list after setSuggestions, with no copy made here, so changes the caller
     * makes later show up on the next bind.
     */
    @NotNull
    private List<SuggestionModel> suggestions;

    public interface SearchResultListener {
        void onSuggestionClicked(@NotNull SuggestionModel suggestionModel);
    }

    /**
     * Looks up its views once; only the main layout gets a click listener.
     */
    public final class SearchResultViewHolder extends RecyclerView.ViewHolder {

        @NotNull
        private ConstraintLayout contentLayout;

        @NotNull
        private RoundedImage profileImage;

        @NotNull
        private TextView summaryView;

        @NotNull
        private TextView titleView;

        public SearchResultViewHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View profileView = view.findViewById(R.id.profileImg);
            Intrinsics.checkNotNullExpressionValue(profileView, "itemView.findViewById(R.id.profileImg)");
            this.profileImage = (RoundedImage) profileView;
            View titleFound = view.findViewById(R.id.textViewTitle);
            Intrinsics.checkNotNullExpressionValue(titleFound, "itemView.findViewById(R.id.textViewTitle)");
            this.titleView = (TextView) titleFound;
            View summaryFound = view.findViewById(R.id.textViewSummary);
            Intrinsics.checkNotNullExpressionValue(summaryFound, "itemView.findViewById(R.id.textViewSummary)");
            this.summaryView = (TextView) summaryFound;
            // The click target is the view with id iv_main_lyt, stored as contentLayout.
            View mainLayoutView = view.findViewById(R.id.iv_main_lyt);
            Intrinsics.checkNotNullExpressionValue(mainLayoutView, "itemView.findViewById(R.id.iv_main_lyt)");
            this.contentLayout = (ConstraintLayout) mainLayoutView;
            View layoutContentView = view.findViewById(R.id.layoutContent);
            Intrinsics.checkNotNullExpressionValue(layoutContentView, "itemView.findViewById(R.id.layoutContent)");
            ConstraintLayout constraintLayout = (ConstraintLayout) layoutContentView;
            this.contentLayout.setOnClickListener(clickedView -> onItemClicked(SearchResultAdapter.this, this, clickedView));
        }

        private static final void onItemClicked(SearchResultAdapter searchResultAdapter, SearchResultViewHolder searchResultViewHolder, View view) {
            Intrinsics.checkNotNullParameter(searchResultAdapter, "this$0");
            Intrinsics.checkNotNullParameter(searchResultViewHolder, "this$1");
            // The position is read at click time, so the suggestion sent is the one now at that
            // row.
            searchResultAdapter.getListener().onSuggestionClicked(searchResultAdapter.suggestions.get(searchResultViewHolder.getAdapterPosition()));
        }

        @NotNull
        public final RoundedImage getProfileImage() {
            return this.profileImage;
        }

        @NotNull
        public final TextView getSummaryView() {
            return this.summaryView;
        }

        @NotNull
        public final TextView getTitleView() {
            return this.titleView;
        }
    }

    public SearchResultAdapter(@NotNull Context context, @NotNull SearchResultListener searchResultListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(searchResultListener, "listener");
        this.context = context;
        this.listener = searchResultListener;
        this.suggestions = new ArrayList<>();
    }

    /**
     * notifyDataSetChanged redraws all rows, since a full swap gives no item ranges to report.
     */
    public final void setSuggestions(@NotNull List<SuggestionModel> list) {
        Intrinsics.checkNotNullParameter(list, "suggestions");
        this.suggestions = list;
        notifyDataSetChanged();
    }

    @NotNull
    public final SearchResultListener getListener() {
        return this.listener;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public void onBindViewHolder(@NotNull SearchResultViewHolder searchResultViewHolder, int i) {
        Intrinsics.checkNotNullParameter(searchResultViewHolder, "holder");
        SuggestionModel suggestionModel = this.suggestions.get(i);
        if (suggestionModel.getSuggestionType() == SuggestionTypes.TYPE_USER) {
            // A user row shows the username as title and the display name as summary, with the
            // profile picture loaded through Glide and ic_person as placeholder.
            searchResultViewHolder.getTitleView().setText(suggestionModel.getUsername());
            searchResultViewHolder.getSummaryView().setText(suggestionModel.getName());
            RequestBuilder<Drawable> request = Glide.with(this.context).load(suggestionModel.getProfilePic());
            Drawable placeholder = ContextCompat.getDrawable(this.context, R.drawable.ic_person);
            request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(placeholder)
                    .into(searchResultViewHolder.getProfileImage());
        } else if (suggestionModel.getSuggestionType() == SuggestionTypes.TYPE_HASHTAG) {
            // A hashtag row uses the username field for the tag: "travel" becomes "#travel".
            searchResultViewHolder.getTitleView().setText(Intrinsics.stringPlus("#", suggestionModel.getUsername()));
            // The summary view is passed to ToastUtils.setVisible with false, and the image is set
            // straight from ic_hash without Glide.
            ToastUtils.setVisible(searchResultViewHolder.getSummaryView(), false);
            Drawable hashIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_hash);
            searchResultViewHolder.getProfileImage().setImageDrawable(hashIcon);
        }
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    @NotNull
    public SearchResultViewHolder onCreateViewHolder(@NotNull ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // One layout serves both suggestion types.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_search_results, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new SearchResultViewHolder(view);
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemCount() {
        return this.suggestions.size();
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public long getItemId(int i) {
        // Ids equal positions.
        return i;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemViewType(int i) {
        return i;
    }
}
