/*
 * Runs the Instagram web login inside a WebView and turns the resulting cookies into a saved
 * account. onCreate calls webClient, which configures the WebView, loads the login page, clears
 * cookies and installs a client that sends every in-page navigation through extractSession. Once
 * the cookie jar holds a session with enough of the expected keys, the session fields go into the
 * account field, and fetchUserData requests the profile through the shared Volley queue. On
 * success the parsed profile plus the session fields are saved and the activity finishes with
 * RESULT_OK; on error a toast is shown and the page stays open.
 */
package com.elrivik.tamilandastickers.insta.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.model.IGAccount
import network.AccountManager
import network.InstaRequest
import network.NetworkQueue
import network.ParserStoryModel
import network.SessionStore
import org.json.JSONObject

class LoginWebViewActivity : AppCompatActivity() {

    private var parser: ParserStoryModel = ParserStoryModel()
    /**
     * Filled from SessionStore by extractSession and read back by onUserDataLoaded, so it must be
     * set before the profile request is queued.
     */
    private var account = IGAccount()
    /**
     * These getters look the view up on every access instead of caching it, so they are only
     * usable after setContentView in onCreate.
     */
    private val webView get() = findViewById<WebView>(R.id.webView)
    private val progressBar get() = findViewById<View>(R.id.progressBar)
    private val swipeRefresh get() = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    @SuppressLint("SetJavaScriptEnabled")
    private fun webClient() {
        var userAgent = WebSettings.getDefaultUserAgent(this)
        webView.settings.loadsImagesAutomatically = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.builtInZoomControls = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = userAgent

        // The login page starts loading before cookies are cleared and the client is installed;
        // removeAllCookies runs asynchronously and its callback result is ignored.
        webView.loadUrl(InstaRequest.baseUrl("https://www.instagram.com") + "/accounts/login/")

        // clearing cookies
        CookieManager.getInstance().removeAllCookies { aBoolean -> }

        // setting custom WebviewClient to see loaded URLs
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
                // Reveals the WebView and spinner once a resource loads from the home page, a
                // one_tap_web_login URL or an only_stories URL.
                if (hasText(url) and (url == "https://www.instagram.com/" || url.contains("one_tap_web_login/") || url.contains("only_stories"))) {
                    progressBar.visibility = View.VISIBLE
                    webView.visibility = View.VISIBLE
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            // A new page starting means the reload begun by a pull-to-refresh is under way, so the
            // refresh indicator is cleared.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                if (swipeRefresh.isRefreshing) {
                    swipeRefresh.isRefreshing = false
                }
            }

            // Loading the URL here and returning true keeps navigation inside this WebView and
            // lets extractSession inspect the cookies on every redirect, including the one that
            // follows a successful login.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("WEB URL ===", url)
                webView.loadUrl(url)
                extractSession(url)

                return true
            }
        }
    }

    private fun extractSession(url: String) {
        // Asks the page to pass its HTML and its share-description meta content to the JavaScript
        // interface named java_obj.
        webView.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
        webView.loadUrl("javascript:window.java_obj.showDescription(document.querySelector('meta[name=\"share-description\"]').getAttribute('content'));")

        // Flushing first writes pending cookies to storage before the cookie string for this URL
        // is read.
        CookieManager.getInstance().flush()
        val cookie = CookieManager.getInstance().getCookie(url)
        if (cookie != null) {
            // Counts entries holding one of seven cookie names; e.g. a string with csrftoken, mid,
            // ds_user_id, sessionid and rur counts 5 and passes the check below, while one with
            // only csrftoken and mid counts 2.
            val cookieAr = cookie.split(";").toTypedArray()
            var keyCount = 0
            for (i in cookieAr) {
                if ((i.contains("mcd=")) or (i.contains("mid=")) or (i.contains("csrftoken=")) or (i.contains("ds_user_id=")) or (i.contains("sessionid=")) or (i.contains("rur=")) or (i.contains("urlgen="))) {
                    keyCount += 1
                }
            }

            // Accepts only when sessionid is present, the encoded fragment sessionid%3D%3 is
            // absent and at least five keys were counted. saveCookie must run before the block
            // below, because the account fields are read back from the SessionStore instance.
            if (cookie.contains("sessionid") && !cookie.contains("sessionid%3D%3") && keyCount >= 5) {
                SessionStore.saveCookie(cookie)
                account = IGAccount().also {
                    it.cookie = cookie
                    it.csrftoken = SessionStore.getInstance().csrftoken
                    it.sessionid = SessionStore.getInstance().sessionid
                    it.urlgen = SessionStore.getInstance().urlgen
                    it.ds_user_id = SessionStore.getInstance().ds_user_id
                    it.mcd = SessionStore.getInstance().mcd
                    it.mid = SessionStore.getInstance().mid
                    it.is_login = true
                }
                val urls = "https://i.instagram.com/api/v1/users/%s/info".format(account.ds_user_id)
                fetchUserData(urls)
            }
        }
    }

    private fun fetchUserData(urls: String) {
        Log.d("UserDataURL:", urls)

        val reqUserData = UserDataRequest(
                urls,
                this,
                { response ->
                    onUserDataLoaded(response)
                },
                { errorResponse ->
                    onUserDataError(errorResponse)
                })
        // 3000 ms initial timeout, up to 3 retries, and backoff multiplier 1, so every retry keeps
        // the same timeout.
        reqUserData.retryPolicy = DefaultRetryPolicy(3000, 3, 1f)
        NetworkQueue.get(this).add(reqUserData)
    }

    private fun onUserDataError(errorResponse: VolleyError?) {
        // The spinner is hidden and a generic message shown, but the activity stays open so the
        // user can log in again.
        errorResponse!!.printStackTrace()
        progressBar.visibility = View.GONE
        Toast.makeText(this, R.string.somethingwentwrong, Toast.LENGTH_SHORT).show()

    }

    private fun onUserDataLoaded(response: JSONObject?) {
        // The parsed profile gets the session fields captured in extractSession, so the saved
        // model carries both the profile data and the session.
        val model = parser.parseProfile(response!!)
        model.sessionid = account.sessionid
        model.csrftoken = account.csrftoken
        model.urlgen = account.urlgen
        model.ds_user_id = account.ds_user_id
        model.mcd = account.mcd
        model.mid = account.mid

        AccountManager.saveAccount(model)
        // RESULT_OK tells the calling screen that an account was saved.
        setResult(RESULT_OK)

        progressBar.visibility = View.GONE
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_web_view)
        webClient()
        // Pull-to-refresh reruns the full setup, which reloads the login page and clears cookies
        // again.
        swipeRefresh.setOnRefreshListener {
            webClient()
        }
    }

    companion object {
        // non-null and not only spaces or control characters
        fun hasText(s: String?): Boolean {
            // Every character up to ' ' counts as trimmable, so e.g. " \n" trims to empty and
            // returns false.
            return s != null && s.trim { it <= ' ' }.isNotEmpty()
        }
    }

}
