/*
 * Shows a web page in a full-screen WebView, taking the page address, an optional toolbar title
 * and an ad switch from the launching intent's "url", "title" and "show_ad" extras. onCreate sets
 * up the toolbar, shows or hides the banner ad box, then configures the WebView and loads the
 * page. onPause and onResume pass the activity's lifecycle on to the IronSource SDK.
 */
package com.elrivik.tamilandastickers.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.elrivik.kada.R;

import java.io.File;
import java.util.Objects;

public class WebViewActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = findViewById(R.id.toolBar);
        boolean enableAds;
        // "show_ad" defaults to false when the extra is absent, so the ad box is hidden unless the
        // caller asks for ads.
        enableAds = getIntent().getBooleanExtra("show_ad", false);
        String toolbarTitle = getIntent().getStringExtra("title");
        // A null or empty title hides the toolbar and never installs it as the support action bar.
        if (toolbarTitle != null && !toolbarTitle.isEmpty()) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(toolbarTitle);
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        String url = getIntent().getStringExtra("url");
        CardView adBox = (CardView) findViewById(R.id.adBox);
        if (enableAds) {
            // Registers these device IDs as test devices in the Facebook Audience Network
            // settings.
            AdSettings.addTestDevice("7c9383b6-8bcd-4cc1-851c-cad43b0b66f3");
            AdSettings.addTestDevice("9fd4f714-d6ab-4eaa-abab-ba2a081e87d2");
            AdSettings.addTestDevice("3b0f80c0-a01b-4ef7-b5cf-111ed6f4688a");
            AdView mAdView = (AdView) findViewById(R.id.adView);
            // Without a title no action bar was installed, so there is none to hide.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            mAdView.loadAd(new AdRequest.Builder().build());
        } else {
            adBox.setVisibility(View.GONE);
        }


        WebView webview = (WebView) findViewById(R.id.webview);
        // An initial scale of 1 percent is clamped to the smallest zoom allowed, so together with
        // overview mode and the wide viewport below, the page opens fitted to the screen width.
        webview.setInitialScale(1);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Creates the app cache directory, including any missing parents, if it does not exist
        // yet.
        File appCache = getCacheDir();
        if (!appCache.exists()) {
            appCache.mkdirs();
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // A default WebChromeClient gives pages standard handling of browser-chrome events such as
        // JavaScript dialogs and progress.
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The IronSource pause and resume calls follow this activity's own lifecycle callbacks.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }
}
