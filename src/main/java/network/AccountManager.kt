package network

import android.content.Context
import android.content.SharedPreferences
import com.elrivik.tamilandastickers.insta.model.IGAccount
import com.elrivik.tamilandastickers.insta.model.UserModel
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The saved Instagram accounts, the current one and the saved users, kept in SharedPreferences as
 * JSON. Reached as `AccountManager.x()` from Kotlin and as `AccountManager.companion.x()` or
 * `AccountManager.instance.x()` from Java. [init] must be called once with a Context (from the
 * Application) before the store is read.
 */
class AccountManager {
    companion object {
        @JvmField
        val companion: Companion = this

        @JvmField
        val instance: Companion = this

        private val mapper = ObjectMapper()
        private var prefs: SharedPreferences? = null
        private val accounts = ArrayList<IGAccount>()
        private val users = ArrayList<UserModel>()
        private var current: IGAccount? = null

        @JvmStatic
        fun init(context: Context) {
            val store = context.applicationContext.getSharedPreferences("insta_accounts", Context.MODE_PRIVATE)
            prefs = store
            accounts.clear()
            users.clear()
            store.getString("accounts", null)?.let { accounts.addAll(mapper.readValue(it, object : TypeReference<List<IGAccount>>() {})) }
            store.getString("users", null)?.let { users.addAll(mapper.readValue(it, object : TypeReference<List<UserModel>>() {})) }
            val currentName = store.getString("current", null)
            current = accounts.firstOrNull { it.username == currentName }
        }

        fun isLoggedIn(): Boolean = current != null

        fun getCurrentAccount(): IGAccount? = current

        /** The live list of saved accounts (adapters hold it by reference). */
        fun getAccounts(): MutableList<IGAccount> = accounts

        /** Adds the account, or replaces the one with the same username, and makes it current. */
        fun saveAccount(account: IGAccount) {
            accounts.removeAll { it.username == account.username }
            accounts.add(account)
            current = account
            persist()
        }

        /** Removes the account; when it was current, the first remaining one becomes current. */
        fun deleteAccount(username: String) {
            accounts.removeAll { it.username == username }
            if (current?.username == username) current = accounts.firstOrNull()
            persist()
        }

        /** Remembers a user whose stories were saved. */
        fun addUser(user: UserModel) {
            users.removeAll { it.userName == user.userName }
            users.add(user)
            persist()
        }

        private fun persist() {
            prefs?.edit()
                ?.putString("accounts", mapper.writeValueAsString(accounts))
                ?.putString("users", mapper.writeValueAsString(users))
                ?.putString("current", current?.username)
                ?.apply()
        }
    }
}
