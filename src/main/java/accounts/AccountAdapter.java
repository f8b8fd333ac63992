/*
 * Shows a list of accounts as rows with a profile image, name and username, and marks the one
 * AccountManager reports as current. Each row forwards two actions to the shared
 * AccountActionListener: a tap on the row asks to switch to that account, and the remove button
 * asks to delete it. The adapter holds the caller's list by reference, so the caller changes that
 * list and then notifies the adapter for the rows to update.
 */
package accounts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.AccountActionListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jackandphantom.circularimageview.RoundedImage;
import com.ornach.nobobutton.NoboButton;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.IGAccount;

import java.util.List;

import network.AccountManager;
import network.ToastUtils;

public final class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
   private final Context context;
   private final List<IGAccount> accounts;
   private final AccountActionListener listener;

   /**
    * Keeps the given list itself rather than a copy; the item count and binding read it on each
    * call.
    */
   public AccountAdapter(Context context, List<IGAccount> list, AccountActionListener accountActionListener) {
      this.context = context;
      this.accounts = list;
      this.listener = accountActionListener;
   }

   /**
    * These static accessors let the view holder's remove handler reach the list and the listener.
    * The list comes back as a raw type, so callers cast its items to IGAccount.
    */
   public static final List getAccounts(final AccountAdapter accountAdapter) {
      return accountAdapter.accounts;
   }

   public static final AccountActionListener getListener(final AccountAdapter accountAdapter) {
      return accountAdapter.listener;
   }

   /**
    * The clicked view is unused; only the account captured at bind time is passed on.
    */
   private static final void handleAccountClick(final AccountAdapter accountAdapter, final IGAccount iGAccount, final View view) {
      accountAdapter.listener.onSwitchAccount(iGAccount);
   }

   @Override
   @SuppressLint({"SetTextI18n"})
   public void onBindViewHolder(final AccountViewHolder accountViewHolder, final int n) {
      // Binding fills a recycled holder, so every view is set again here. That includes the click
      // listener, which would otherwise still point at the account this holder showed before.
      final IGAccount iGAccount = this.accounts.get(n);
      Glide.with(this.context)
            .load(iGAccount.getImage_url())
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(accountViewHolder.getProfileImage());
      accountViewHolder.getNameText().setText(iGAccount.getName());
      accountViewHolder.getUsernameText().setText(iGAccount.getUsername());
      accountViewHolder.getRootLayout().setOnClickListener(view -> handleAccountClick(this, iGAccount, view));
      final TextView activeText = accountViewHolder.getActiveText();
      // The current account is read on each bind, so a change of current account shows only in
      // rows that are bound again afterwards.
      final IGAccount currentAccount = AccountManager.instance.getCurrentAccount();
      String username;
      if (currentAccount == null) {
         username = null;
      } else {
         username = currentAccount.getUsername();
      }
      // Marks the account that is currently in use; none is marked when no account is current or
      // it has no username.
      ToastUtils.setVisible(activeText, username != null && username.equals(iGAccount.getUsername()));
   }

   @Override
   public AccountViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
      // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
      final View inflate = LayoutInflater.from(this.context).inflate(R.layout.item_account, viewGroup, false);
      return new AccountViewHolder(inflate);
   }

   @Override
   public int getItemCount() {
      return this.accounts.size();
   }

   public final class AccountViewHolder extends RecyclerView.ViewHolder {
      private TextView usernameText;
      private TextView nameText;
      private TextView activeText;
      private NoboButton removeButton;
      private RoundedImage profileImage;
      private ConstraintLayout rootLayout;

      /**
       * Looks up each child once per holder. The ids must exist in the item layout, because the
       * remove button is used straight away.
       */
      public AccountViewHolder(final View view) {
         super(view);
         this.usernameText = view.findViewById(R.id.textViewUsername);
         this.nameText = view.findViewById(R.id.textViewName);
         this.activeText = view.findViewById(R.id.textViewActive);
         this.removeButton = view.findViewById(R.id.btnRemoveAccount);
         this.profileImage = view.findViewById(R.id.profileImg);
         this.rootLayout = view.findViewById(R.id.item_account);
         this.removeButton.setOnClickListener(view1 -> handleRemoveClick(AccountAdapter.this, this, view1));
      }

      private static final void handleRemoveClick(final AccountAdapter accountAdapter, final AccountViewHolder accountViewHolder, final View view) {
         // The position is read when the button is clicked, not when the holder was bound, so the
         // account deleted is the one the row shows at that moment.
         getListener(accountAdapter).onDeleteAccount((IGAccount)getAccounts(accountAdapter).get(accountViewHolder.getAdapterPosition()));
      }

      public final ConstraintLayout getRootLayout() {
         return this.rootLayout;
      }

      public final RoundedImage getProfileImage() {
         return this.profileImage;
      }

      public final TextView getActiveText() {
         return this.activeText;
      }

      public final TextView getNameText() {
         return this.nameText;
      }

      public final TextView getUsernameText() {
         return this.usernameText;
      }
   }
}
