package callbacks;

import com.elrivik.tamilandastickers.insta.model.IGAccount;

/** Actions on the saved Instagram accounts, answered by MainActivity. */
public interface AccountActionListener {
    /**
     * Takes no account, because the account to add does not exist yet.
     */
    void onAddAccount();

    void onDeleteAccount(IGAccount account);

    void onSwitchAccount(IGAccount account);
}
