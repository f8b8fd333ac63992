/*
 * Shows the saved accounts in a dialog, with a cancel button and an entry for adding another
 * account. The account list comes from AccountManager and is handed to AccountAdapter together
 * with the listener given to this dialog, so switch, delete and add requests all reach the same
 * callback. Views are found through a per-dialog cache that fills on first lookup and is emptied
 * when the view is destroyed.
 */
package app.insta;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import accounts.AccountAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import callbacks.AccountActionListener;

import com.factor.bouncy.BouncyRecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import network.AccountManager;

import com.elrivik.kada.R;

public final class AddAccountDialog extends DialogFragment {
   private AccountAdapter accountsAdapter;
   /**
    * Receives onAddAccount from this dialog and, through the adapter, switch and delete requests
    * from the rows.
    */
   private final AccountActionListener changeAccountListener;
   public Map<Integer, View> viewCache;

   public AddAccountDialog(final AccountActionListener changeAccountListener) {
      this.viewCache = new LinkedHashMap();
      this.changeAccountListener = changeAccountListener;
   }

   /**
    * Needs the view to exist, so it runs from onViewCreated; before that, findCachedView returns
    * null.
    */
   private final void setupClickListeners() {
      this.findCachedView(R.id.btnCancel).setOnClickListener(view -> handleCancelClick(this, view));
      this.findCachedView(R.id.layoutChangeAccount).setOnClickListener(view -> handleChangeAccountClick(this, view));
   }

   private static final void handleCancelClick(final AddAccountDialog addAccountDialog, final View view) {
      addAccountDialog.dismiss();
   }

   /**
    * The listener is told first and the dialog is closed after.
    */
   private static final void handleChangeAccountClick(final AddAccountDialog addAccountDialog, final View view) {
      addAccountDialog.changeAccountListener.onAddAccount();
      addAccountDialog.dismiss();
   }

   /**
    * The layout manager is set before the adapter. The recycler is looked up twice through the
    * cache, and the second lookup is served from the cache.
    */
   private final void setupRecycler() {
      final Context context = this.requireContext();
      this.accountsAdapter = new AccountAdapter(context, AccountManager.instance.getAccounts(), this.changeAccountListener);
      final Context layoutContext = this.getContext();
      ((BouncyRecyclerView)this.findCachedView(R.id.recyclerAccounts)).setLayoutManager(new LinearLayoutManager(layoutContext));
      final BouncyRecyclerView bouncyRecyclerView = (BouncyRecyclerView)this.findCachedView(R.id.recyclerAccounts);
      bouncyRecyclerView.setAdapter(this.accountsAdapter);
   }

   @Override
   public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
      return layoutInflater.inflate(com.elrivik.kada.R.layout.fragment_add_account, viewGroup, false);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Replaces the default dialog background with a transparent drawable, so only what the
      // layout draws is seen.
      final Dialog dialog = this.getDialog();
      if (dialog != null) {
         final Window window = dialog.getWindow();
         if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         }
      }
      final Dialog currentDialog = this.getDialog();
      Window window;
      if (currentDialog != null && (window = currentDialog.getWindow()) != null) {
         // Set on start, because the window exists only by then.
         window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
   }

   @Override
   public void onViewCreated(final View view, final Bundle bundle) {
      super.onViewCreated(view, bundle);
      this.setupClickListeners();
      this.setupRecycler();
   }

   /**
    * Called from onDestroyView so that a recreated view is searched afresh instead of returning
    * views from the destroyed one.
    */
   public void clearViewCache() {
      this.viewCache.clear();
   }

   /**
    * Returns the cached view for the id, or looks it up in the current root view and caches it. It
    * gives null when there is no view yet or the id is not found. Nulls are not cached, so a later
    * call tries again.
    */
   public View findCachedView(final int i) {
      final Map<Integer, View> viewCache = this.viewCache;
      View view;
      View root;
      if ((view = viewCache.get(i)) == null && (root = this.getView()) != null && (view = root.findViewById(i)) != null) {
         viewCache.put(i, view);
      }
      return view;
   }
}
