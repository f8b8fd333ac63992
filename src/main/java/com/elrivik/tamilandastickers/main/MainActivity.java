/*
 * Runs the app's main screen. On creation it registers an in-app update listener and fetches
 * remote config. Only once that config is applied does setupViews set the layout, wire the toolbar
 * buttons and build a three-page pager with tabs. Remote values land in ApiConfig, which then
 * drives the banners, the privacy link, the forced-update choice and whether the search button
 * appears. The signed-in account header is redrawn after login, account switches and deletions,
 * and each such redraw can notify the registered ActionListener. Update flows use request code 100
 * and login uses 101, and onActivityResult tells them apart by that code.
 */
package com.elrivik.tamilandastickers.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.MimeTypeFilter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.jackandphantom.circularimageview.RoundedImage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.StickerApp;
import com.elrivik.tamilandastickers.help.HelpActivity;
import com.elrivik.tamilandastickers.insta.activity.HistoryActivity;
import com.elrivik.tamilandastickers.insta.activity.LoginWebViewActivity;
import com.elrivik.tamilandastickers.insta.model.IGAccount;
import com.elrivik.tamilandastickers.model.AppUpdate;
import com.elrivik.tamilandastickers.model.Banner;

import app.insta.AddAccountDialog;
import base.BaseActivity;
import callbacks.AccountActionListener;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import network.AccountManager;
import network.ToastUtils;
import ui.ConfirmDialog;
import util.ApiConfig;
import util.ConnectivityChecker;
import util.IconUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity itself sets no content view until setupViews runs, so view lookups made before that
 * find nothing.
 */
public final class MainActivity extends BaseActivity {

  private AppUpdateManager appUpdateManager;
  /**
   * Stored so that onDestroy can unregister the same instance that onCreate registered.
   */
  private InstallStateUpdatedListener installStateListener;
  /**
   * Taken from ApiConfig.getInstance in the constructor. It is read for the forced-update flag,
   * the search flag and the privacy URL.
   */
  private ApiConfig appConfig;
  /**
   * Holds the time in milliseconds of the last back press that showed the exit hint. It starts at
   * 0, so the first press on tab 0 always shows the hint.
   */
  private long lastBackPressTime;
  /**
   * Bound to the main looper so retried fetches run on the UI thread; onDestroy drops every
   * pending retry.
   */
  private final Handler retryHandler = new Handler(Looper.getMainLooper());
  /**
   * Must be set before any header refresh with onlyHeader false and before any accepted shared
   * text, because those paths throw when it is null.
   */
  private MainActivity.ActionListener actionListener;
  /**
   * Holds the most recently shown add-account dialog; confirming a deletion assumes it is still
   * set.
   */
  private AddAccountDialog loginDialog;
  private SectionsPagerAdapter sectionsPagerAdapter;
  private ConnectivityChecker networkChecker;
  /**
   * Must be set before the refresh icon is clicked, or onRefreshClick throws after the fetch has
   * already started.
   */
  private MainActivity.RefreshListener refreshListener;
  /**
   * Memo of findViewById results keyed by view id, filled by findCachedView; entries are never
   * removed.
   */
  public Map<Integer, View> viewCache = new LinkedHashMap<>();
  /**
   * Indexed by tab position, so its order and length must match the pager pages and TAB_TITLES in
   * setupViews.
   */
  private final int[] tabIcons = {R.drawable.ic_round_stickers_24_px,
          R.drawable.ic_round_insta_24, R.drawable.ic_round_whatsapp_white_24_px};
  private final AccountActionListener accountListener;

  static {
    new MainActivity.Companion((DefaultConstructorMarker) null);
  }

  /**
   * Kept distinct from request code 100, used by the update flows, so onActivityResult can tell
   * the two kinds of result apart.
   */
  private static final int LOGIN_REQUEST_CODE = 101;

  /**
   * Shows the account picker dialog when an account is already signed in, otherwise goes straight
   * to login. Any exception is printed and ignored.
   */
  private static final void onAddAccountClick(MainActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");

    try {
      if (AccountManager.companion.isLoggedIn()) {
        this$0.loginDialog = new AddAccountDialog(this$0.accountListener);
        AddAccountDialog dialog = this$0.loginDialog;
        Intrinsics.checkNotNull(dialog);
        dialog.show(this$0.getSupportFragmentManager(), "add-account");
      } else {
        this$0.launchLogin();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static final void onHistoryClick(MainActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    ((Context)this$0).startActivity(new Intent((Context)this$0, HistoryActivity.class));
  }

  /**
   * Opens the installed app through its package launch intent. Any exception from that launch
   * falls back to a VIEW intent for the website.
   */
  private static final void onInstagramClick(MainActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");

    try {
      Intent intent = this$0.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
      this$0.startActivity(intent);
    } catch (Exception e) {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://instagram.com"));
      this$0.startActivity(intent);
    }
  }

  /**
   * Called by the mediator once per page. The position indexes both arrays, so each array needs an
   * entry for every page.
   */
  private static final void configureTab(MainActivity this$0, int[] $TAB_TITLES, TabLayout.Tab tab, int position) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intrinsics.checkNotNullParameter($TAB_TITLES, "$TAB_TITLES");
    Intrinsics.checkNotNullParameter(tab, "tab");
    tab.setIcon(this$0.tabIcons[position]);
    tab.setText($TAB_TITLES[position]);
  }

  /**
   * Spins the icon once, from 0 to 359 degrees over 1000 ms around its centre. It then forces a
   * config fetch that bypasses the cache and asks the refresh listener to reload.
   */
  private static final void onRefreshClick(View $refreshIcon, MainActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    RotateAnimation animation = new RotateAnimation(0.0F, 359.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    RotateAnimation rotate = animation;
    animation.setRepeatCount(0);
    rotate.setRepeatMode(0);
    rotate.setDuration(1000L);
    $refreshIcon.startAnimation((Animation)rotate);
    this$0.fetchRemoteConfig(false, true);
    MainActivity.RefreshListener listener = this$0.refreshListener;
    Intrinsics.checkNotNull(listener);
    listener.onRefresh();
  }

  /**
   * Shares the share text plus a PNG of the app icon with a single target package. Nothing is sent
   * when the icon bitmap cannot be obtained.
   */
  private final void shareToWhatsApp() {
    Intent sharingIntent = new Intent();
    sharingIntent.setAction("android.intent.action.SEND");
    sharingIntent.setPackage("com.whatsapp");
    String shareText = this.getResources().getString(R.string.share_text);
    sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
    Bitmap logo = IconUtils.getAppIcon(this.getPackageManager(), this.getPackageName());
    if (logo != null) {
      Uri imageUri = null;

      try {
        // Writes the icon to images/app_logo.png under the cache directory, overwriting any
        // earlier copy, so that FileProvider can serve it under the authority taken from
        // resources.
        File cachePath = new File(this.getCacheDir(), "images");
        cachePath.mkdirs();
        String fileNameAndPath = cachePath.toString() + File.separator + "app_logo.png";
        FileOutputStream stream = new FileOutputStream(fileNameAndPath);
        logo.compress(Bitmap.CompressFormat.PNG, 100, (OutputStream)stream);
        stream.close();

        File file = new File(fileNameAndPath);
        imageUri = FileProvider.getUriForFile(this.getApplicationContext(), this.getResources().getString(R.string.file_provider_authority), file);

        if (imageUri != null) {
          sharingIntent.setType("image/png");
          sharingIntent.putExtra("android.intent.extra.STREAM", (Parcelable)imageUri);
          // Read and write access is granted to each package that can handle the intent, so the
          // receiving activity can open the content URI.
          List resInfoList = this.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
          Intrinsics.checkNotNullExpressionValue(resInfoList, "this.packageManager.quer\u2026LT_ONLY\n                )");
          Iterator iterator = resInfoList.iterator();

          while(iterator.hasNext()) {
            ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          }
        } else {
          sharingIntent.setType("text/plain");
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          this.startActivity(sharingIntent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, "WhatsApp have not been installed.", Toast.LENGTH_SHORT).show();
        }

      }

    }
  }

  /**
   * Redraws the account header from AccountManager's state. When signed in, it shows the layout
   * and buttons (search only when enabled in config), loads the profile image without disk caching
   * and shows the username. When signed out, it hides them and shows the placeholder text and
   * icon. With onlyHeader false, the ActionListener is told afterwards in either case.
   */
  private final void updateInstaHeader(boolean onlyHeader) {
    AccountManager.Companion accountManager = AccountManager.companion;
    RequestManager requestManager;
    if (accountManager.isLoggedIn()) {
      IGAccount currentAccount = accountManager.getCurrentAccount();
      View accountLayout = this.findCachedView(R.id.accountLayout);
      accountLayout.setVisibility(View.VISIBLE);
      View btnInstagram = this.findCachedView(R.id.instagramButton);
      btnInstagram.setVisibility(View.VISIBLE);
      if (this.appConfig.instaSearchEnabled) {
        View btnSearch = this.findCachedView(R.id.searchButton);
        btnSearch.setVisibility(View.VISIBLE);
      }

      View btnHistory = this.findCachedView(R.id.historyButton);
      btnHistory.setVisibility(View.VISIBLE);
      requestManager = Glide.with(this.getApplicationContext());
      RequestBuilder requestBuilder = (RequestBuilder) requestManager.load(currentAccount == null ? null : currentAccount.getImage_url()).diskCacheStrategy(DiskCacheStrategy.NONE);
      RoundedImage imageView = (RoundedImage)this.findCachedView(R.id.profileImage);
      requestBuilder.into(imageView);
      String name = currentAccount == null ? null : currentAccount.getUsername();
      // A signed-in state must come with a current account that has a username, or this check
      // throws.
      Intrinsics.checkNotNull(name);
      String username = name;
      // A 20-character name becomes its first 15 characters followed by a dot, 16 characters in
      // all. Names of 15 or fewer characters are shown unchanged.
      if (name.length() > 15) {
        String shortName = username.substring(0, 15);
        Intrinsics.checkNotNullExpressionValue(shortName, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        username = Intrinsics.stringPlus(shortName, ".");
      }

      TextView imageText = (TextView)this.findCachedView(R.id.usernameText);
      imageText.setText((CharSequence)username);
      if (!onlyHeader) {
        MainActivity.ActionListener listener = this.actionListener;
        Intrinsics.checkNotNull(listener);
        listener.onHeaderChanged();
      }

    } else {
      View accountLayout = this.findCachedView(R.id.accountLayout);
      accountLayout.setVisibility(View.GONE);
      View btnInstagram = this.findCachedView(R.id.instagramButton);
      btnInstagram.setVisibility(View.GONE);
      View btnSearch = this.findCachedView(R.id.searchButton);
      btnSearch.setVisibility(View.GONE);
      View btnHistory = this.findCachedView(R.id.historyButton);
      btnHistory.setVisibility(View.GONE);
      TextView imageText = (TextView)this.findCachedView(R.id.usernameText);
      String instaText = this.getResources().getString(R.string.insta_text);
      imageText.setText((CharSequence)instaText);
      requestManager = Glide.with(this.getApplicationContext());
      RequestBuilder requestBuilder = requestManager.load(R.drawable.ic_person_24);
      RoundedImage imageView = (RoundedImage)this.findCachedView(R.id.profileImage);
      requestBuilder.into(imageView);
      if (!onlyHeader) {
        MainActivity.ActionListener listener = this.actionListener;
        Intrinsics.checkNotNull(listener);
        listener.onHeaderChanged();
      }

    }
  }

  /**
   * Asks for update info and acts only when an update is available. It starts the immediate flow
   * when config marks the update forced and immediate is allowed, otherwise the flexible flow if
   * that is allowed, otherwise nothing. Both flows use request code 100, which onActivityResult
   * checks.
   */
  private final void checkForUpdate() {

    if (this.appUpdateManager != null) {
      AppUpdateManager manager = this.appUpdateManager;
      Intrinsics.checkNotNull(manager);
      manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
        @Override
        public final void onSuccess(AppUpdateInfo appUpdateInfo) {
          Intrinsics.checkNotNullParameter(appUpdateInfo, "appUpdateInfo");
          if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
              // Forced updates use the immediate flow, others the flexible one
              if (MainActivity.this.appConfig.isForced() && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                AppUpdateManager immediateManager = MainActivity.this.appUpdateManager;
                Intrinsics.checkNotNull(immediateManager);
                immediateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, 100);
              } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                AppUpdateManager flexibleManager = MainActivity.this.appUpdateManager;
                Intrinsics.checkNotNull(flexibleManager);
                flexibleManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 100);
              }
            } catch (IntentSender.SendIntentException e) {
              e.printStackTrace();
            }
          }

        }
      });
    }
  }

  /**
   * Fetches remote config with a 3200 second cache unless CONFIG_STALE is set or forceFetch is
   * true, in which case expiration 0 forces a network fetch. The values are read once activation
   * has completed. On failure, or when applying the values throws, it calls itself again with the
   * same flags five seconds later, with no limit.
   */
  private final void fetchRemoteConfig(boolean onCreate, boolean forceFetch) {
    FirebaseRemoteConfig remoteConfig = StickerApp.remoteConfig;
    Intrinsics.checkNotNull(remoteConfig);
    // Defaults from the XML resource are set on each call, before the fetch, so keys missing
    // remotely still resolve.
    remoteConfig.setDefaultsAsync(R.xml.default_config);
    // Reads the package-named preferences file, where the CONFIG_STALE flag is kept.
    SharedPreferences preferences = this.getSharedPreferences(Intrinsics.stringPlus(this.getPackageName(), "_preferences"), Context.MODE_PRIVATE);
    Intrinsics.checkNotNullExpressionValue(preferences, "getSharedPreferences(pac\u2026s\", Context.MODE_PRIVATE)");
    long expiration;
    if (!preferences.getBoolean("CONFIG_STALE", false) && !forceFetch) {
      expiration = 3200L;
    } else {
      expiration = 0L;
    }

    Log.d("FirebaseRemoteConfig (Exp:" + expiration + ")", "Fetching...");
    remoteConfig = StickerApp.remoteConfig;
    Intrinsics.checkNotNull(remoteConfig);
    // Activation runs only after a successful fetch. The completion listener is scoped to this
    // activity, so it is dropped once the activity stops and no result is handled after that.
    remoteConfig.fetch(expiration).onSuccessTask(unused -> StickerApp.remoteConfig.activate()).addOnCompleteListener(this, (OnCompleteListener)(new OnCompleteListener() {
      @Override
      public final void onComplete(Task task) {
        Intrinsics.checkNotNullParameter(task, "task");
        // The chained task succeeds only if both fetch and activate succeeded.
        if (task.isSuccessful()) {
          Log.d("FirebaseRemoteConfig:", "isSuccessful: true");


          try {
            Map<String, FirebaseRemoteConfigValue> values = StickerApp.remoteConfig.getAll();
            Intrinsics.checkNotNullExpressionValue(values, "remoteConfig!!.all");
            Iterator<Map.Entry<String, FirebaseRemoteConfigValue>> iterator = values.entrySet().iterator();

            while(iterator.hasNext()) {
              Map.Entry<String, FirebaseRemoteConfigValue> entry = iterator.next();
              // The auth key is a secret and stays out of the log
              if (!"auth_key".equals(entry.getKey())) {
                Log.d(entry.getKey(), entry.getValue().asString());
              }
            }

            // applyRemoteConfig returns true whenever it does not throw. So the layout is built on
            // the first successful apply of the startup fetch, and refresh fetches never rebuild
            // it.
            boolean applied = MainActivity.this.applyRemoteConfig(StickerApp.remoteConfig);
            if (applied && onCreate) {
              MainActivity.this.setupViews();
            }
          } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.length() != 0) {
              Log.d("REMOTE_CONFIG_EXCEPTION", message);
            }

            // The retry keeps the original flags, so a failing startup fetch still builds the
            // views once a later attempt succeeds.
            MainActivity.this.retryHandler.postDelayed(() -> MainActivity.this.fetchRemoteConfig(onCreate, forceFetch), 5000L);
          } finally {
            // Runs after every successful fetch, whether or not applying threw, and reads the
            // forced flag that may just have been set.
            MainActivity.this.checkForUpdate();
          }

        } else {
          Log.d("FirebaseRemoteConfig:", "isFailed: true");
          MainActivity.this.retryHandler.postDelayed(() -> MainActivity.this.fetchRemoteConfig(onCreate, forceFetch), 5000L);
        }
      }
    }));
  }

  /**
   * When a flexible download finishes, the restart snackbar is offered.
   */
  private static final void onInstallStateUpdate(MainActivity this$0, InstallState installState) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intrinsics.checkNotNullParameter(installState, "installState");
    if (installState.installStatus() == InstallStatus.DOWNLOADED) {
      this$0.showUpdateDownloadedSnackbar();
    }

  }

  /**
   * On resume, an immediate update that was already under way is started again in the immediate
   * flow. A flexible update that was downloaded while the app was away gets the restart snackbar
   * again.
   */
  private static final void onResumeUpdateCheck(MainActivity this$0, AppUpdateInfo appUpdateInfo) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intrinsics.checkNotNullParameter(appUpdateInfo, "appUpdateInfo");
    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
      try {
        AppUpdateManager manager = this$0.appUpdateManager;
        Intrinsics.checkNotNull(manager);
        manager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this$0, 100);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    }

    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
      this$0.showUpdateDownloadedSnackbar();
    }

  }

  /**
   * The indefinite snackbar stays until it is acted on. RESTART calls completeUpdate, which
   * installs the downloaded update and restarts the app.
   */
  private final void showUpdateDownloadedSnackbar() {
    Snackbar snackbar = Snackbar.make(this.findViewById(R.id.coordinatorLayout), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
    Intrinsics.checkNotNullExpressionValue(snackbar, "make(\n            findVi\u2026NGTH_INDEFINITE\n        )");
    snackbar.setAction((CharSequence)"RESTART", new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        AppUpdateManager manager = MainActivity.this.appUpdateManager;
        Intrinsics.checkNotNull(manager);
        manager.completeUpdate();
      }
    });
    snackbar.setActionTextColor(ContextCompat.getColor((Context)this, R.color.colorPrimary));
    snackbar.show();
  }

  /**
   * Shown only when a non-forced update flow returned something other than RESULT_OK. RETRY
   * repeats the whole update check.
   */
  private final void showUpdateFailedSnackbar() {
    Snackbar snackbar = Snackbar.make(this.findViewById(R.id.coordinatorLayout), "App update failed, please try again.", Snackbar.LENGTH_INDEFINITE);
    Intrinsics.checkNotNullExpressionValue(snackbar, "make(\n            findVi\u2026NGTH_INDEFINITE\n        )");
    snackbar.setAction((CharSequence)"RETRY", new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        if (MainActivity.this.appUpdateManager != null) {
          MainActivity.this.checkForUpdate();
        }

      }
    });
    snackbar.setActionTextColor(ContextCompat.getColor((Context)this, R.color.colorPrimary));
    snackbar.show();
  }

  /**
   * Copies remote values into the ApiConfig instance field by field. Any parse error throws to the
   * caller, which logs it and retries after five seconds. Fields set before the failure stay in
   * place.
   */
  private final boolean applyRemoteConfig(FirebaseRemoteConfig remoteConfig) throws JSONException, IOException {
    ApiConfig config = ApiConfig.getInstance();
    // banners must be a JSON array of Banner objects. An empty array keeps whatever banners the
    // config already held.
    Object value = (new ObjectMapper()).readValue(remoteConfig.getString("banners"), (Class)Banner[].class);
    Intrinsics.checkNotNullExpressionValue(value, "ObjectMapper().readValue\u2026:class.java\n            )");
    Banner[] bannerArray = (Banner[]) value;
    List banners = CollectionsKt.listOf(Arrays.copyOf(bannerArray, bannerArray.length));
    // Set on every call, unlike the banners, which are replaced only by a non-empty list.
    config.setPrivacyPolicyUrl(remoteConfig.getString("privacy_policy_url"));
    if (banners != null && !banners.isEmpty()) {
      config.setBanners(banners);
    }

    // The forced flag is copied from the parsed update object. Later it chooses the immediate flow
    // in checkForUpdate and suppresses the failure snackbar.
    AppUpdate appUpdate = (AppUpdate)(new ObjectMapper()).readValue(remoteConfig.getString("app_update"), AppUpdate.class);
    if (appUpdate != null) {
      config.setAppUpdate(appUpdate);
      config.setForced(config.appUpdate.getForced());
    }

    // ad_interval must be a JSON object with an int play_status_activity. Otherwise a
    // JSONException ends the apply before the base URL, content URL, auth key and search flag are
    // set.
    JSONObject adInterval = new JSONObject(remoteConfig.getString("ad_interval"));
    config.setPlayStatusInterval(adInterval.getInt("play_status_activity"));
    config.setBaseUrl(remoteConfig.getString("base_url"));
    config.setContentJsonUrl(remoteConfig.getString("content_json_url"));
    config.setAuthKey(remoteConfig.getString("auth_key"));
    config.setInstaSearchEnabled(remoteConfig.getBoolean("enable_insta_search"));
    // There is no false return, so callers see only success or an exception.
    return true;
  }

  /**
   * Forces the menu icons to show through MenuPopupHelper, anchored to the popup icon at the end
   * edge. The listener returns true for every item, so each click is consumed.
   */
  private static final void showPopupMenu(MainActivity this$0, View $popupIcon, View clickedView) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    PopupMenu popupMenu = new PopupMenu((Context)this$0, $popupIcon);
    popupMenu.getMenuInflater().inflate(R.menu.home, popupMenu.getMenu());

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public final boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = null;
        switch(menuItem.getItemId()) {
          case R.id.action_help:
            intent = new Intent((Context)this$0, HelpActivity.class);
            this$0.startActivity(intent);
            break;
          case R.id.action_privacy:
            // The privacy page opens only once a URL has been set from remote config; otherwise
            // the click does nothing.
            if (this$0.appConfig.privacyPolicyUrl != null) {
              intent = new Intent((Context)this$0, WebViewActivity.class);
              intent.putExtra("title", menuItem.getTitle());
              intent.putExtra("url", this$0.appConfig.privacyPolicyUrl);
              this$0.startActivity(intent);
            }
            break;
          case R.id.action_share:
            this$0.shareToWhatsApp();
            break;
          default:
            break;
        }

        return true;
      }
    });

    MenuPopupHelper helper = new MenuPopupHelper((Context)this$0, (MenuBuilder)popupMenu.getMenu(), $popupIcon);
    helper.setForceShowIcon(true);
    helper.setGravity(Gravity.END);
    helper.show();
  }

  public final void setActionListener(MainActivity.ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  public final void setRefreshListener(MainActivity.RefreshListener refreshListener) {
    this.refreshListener = refreshListener;
  }

  /**
   * Looks in the cache first and falls back to findViewById, caching only non-null results. A
   * missing id is therefore searched for again on every call and returns null.
   */
  public View findCachedView(int viewId) {
    Map<Integer, View> cache = this.viewCache;
    View view = cache.get(viewId);
    if (view == null) {
      View found = this.findViewById(viewId);
      if (found == null) {
        view = null;
      } else {
        cache.put(viewId, found);
        View cached = found;
        view = cached;
      }
    }

    return view;
  }

  /**
   * These two static helpers let the account listener reach the private dialog field and the
   * header refresh.
   */
  public static final AddAccountDialog access$getLoginDialog(MainActivity $this) {
    return $this.loginDialog;
  }

  public static final void access$refreshInstaHeader(MainActivity $this, boolean onlyHeader) {
    $this.updateInstaHeader(onlyHeader);
  }

  /**
   * Stores the config instance and builds the account listener that the add-account dialog uses
   * for adding, deleting and switching accounts.
   */
  public MainActivity() {
    ApiConfig instance = ApiConfig.getInstance();
    Intrinsics.checkNotNullExpressionValue(instance, "instance()");
    this.appConfig = instance;
    this.accountListener = (new AccountActionListener() {
      // Runs when deletion is confirmed. The add-account dialog must still be set; the account is
      // removed by username, the header is redrawn with listener notification, and the confirm
      // dialog closes last.
      private void confirmAccountDeletion(MainActivity this$0, IGAccount $account, Dialog dialog) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($account, "$account");
        AddAccountDialog dialogFragment = MainActivity.access$getLoginDialog(this$0);
        Intrinsics.checkNotNull(dialogFragment);
        dialogFragment.dismiss();
        AccountManager.Companion accountManager = AccountManager.companion;
        String username = $account.getUsername();
        Intrinsics.checkNotNull(username);
        accountManager.deleteAccount(username);
        MainActivity.access$refreshInstaHeader(this$0, false);
        dialog.dismiss();
      }

      private void dismissDialog(Dialog dialog) {
        dialog.dismiss();
      }

      @Override
      public void onAddAccount() {
        MainActivity.this.launchLogin();
      }

      // Asks for confirmation in a dialog that cannot be cancelled; only the positive button
      // deletes.
      @Override
      public void onDeleteAccount(final IGAccount account) {
        Intrinsics.checkNotNullParameter(account, "account");
        ConfirmDialog confirmDialog = new ConfirmDialog((Context)MainActivity.this);
        confirmDialog.setTitle(MainActivity.this.getString(R.string.del));
        confirmDialog.setMessage(MainActivity.this.getString(R.string.sure_msg));
        confirmDialog.setCancelable(false);
        String confirmText = MainActivity.this.getString(R.string.confirm);
        MainActivity activity = MainActivity.this;
        confirmDialog.setPositiveButton(confirmText, dialog -> confirmAccountDeletion(activity, account, dialog));
        String cancelText = MainActivity.this.getString(R.string.dialog_cancel);
        confirmDialog.setNegativeButton(cancelText, dialog -> dismissDialog(dialog));
        confirmDialog.show();
      }

      @Override
      public void onSwitchAccount(IGAccount account) {
        Intrinsics.checkNotNullParameter(account, "account");
        if (MainActivity.access$getLoginDialog(MainActivity.this) != null) {
          AddAccountDialog dialog = MainActivity.access$getLoginDialog(MainActivity.this);
          Intrinsics.checkNotNull(dialog);
          if (dialog.isVisible()) {
            AddAccountDialog shownDialog = MainActivity.access$getLoginDialog(MainActivity.this);
            Intrinsics.checkNotNull(shownDialog);
            shownDialog.dismiss();
          }
        }

        AccountManager.Companion accountManager = AccountManager.companion;
        IGAccount currentAccount = accountManager.getCurrentAccount();
        if (!Intrinsics.areEqual(currentAccount == null ? null : currentAccount.getUsername(), account.getUsername())) {
          accountManager.saveAccount(account);
          MainActivity.access$refreshInstaHeader(MainActivity.this, false);
        }

      }
    });
  }

  public final ApiConfig getAppConfig() {
    return this.appConfig;
  }

  /**
   * A resultCode of -1 is RESULT_OK. Any other result from an update flow (code 100) shows the
   * retry snackbar unless the update is forced. A successful login (code 101) redraws the header
   * and notifies the listener.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != -1 && requestCode == 100 && !this.appConfig.isForced()) {
      this.showUpdateFailedSnackbar();
    }

    if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
        this.updateInstaHeader(false);
    }

  }

  /**
   * Back first returns the pager to tab 0. On tab 0 in the task root, the first press only shows a
   * hint and records the time. A press within 3000 ms falls through to super. If the coordinator
   * layout is missing, no hint is shown, but the time is still recorded.
   */
  @Override
  public void onBackPressed() {
    // Before setupViews has set the layout, the pager lookup is null, so this step is skipped.
    if (this.findCachedView(R.id.viewPager) != null) {
      ViewPager2 pager = (ViewPager2)this.findCachedView(R.id.viewPager);
      Intrinsics.checkNotNull(pager);
      if (pager.getCurrentItem() != 0) {
        ViewPager2 firstPager = (ViewPager2)this.findCachedView(R.id.viewPager);
        Intrinsics.checkNotNull(firstPager);
        firstPager.setCurrentItem(0);
        return;
      }
    }

    // A second press within three seconds exits
    if (this.isTaskRoot() && this.lastBackPressTime + 3000L <= System.currentTimeMillis()) {
      if (this.findViewById(R.id.coordinatorLayout) != null) {
        // The -1 duration is Snackbar.LENGTH_SHORT.
        Snackbar.make(this.findViewById(R.id.coordinatorLayout), R.string.press_once_again_to_exit, -1).show();
      }
      this.lastBackPressTime = System.currentTimeMillis();
    } else {
      super.onBackPressed();
    }

  }

  /**
   * Sets the launcher theme and starts the config fetch before super.onCreate. The layout itself
   * is set later by setupViews once config is applied, so nothing here touches views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.setTheme(R.style.AppThemeLauncher);
    // Runs the ad mediation SDK's integration check for this activity.
    IntegrationHelper.validateIntegration((Activity)this);
    this.appUpdateManager = AppUpdateManagerFactory.create((Context)this);
    this.installStateListener = (InstallStateUpdatedListener)(new InstallStateUpdatedListener() {
      @Override
      public final void onStateUpdate(InstallState installState) {
        MainActivity.onInstallStateUpdate(MainActivity.this, installState);
      }
    });
    AppUpdateManager manager = this.appUpdateManager;
    Intrinsics.checkNotNull(manager);
    InstallStateUpdatedListener listener = this.installStateListener;
    Intrinsics.checkNotNull(listener);
    manager.registerListener(listener);
    // true marks this as the startup fetch, which builds the views on success.
    this.fetchRemoteConfig(true, false);
    super.onCreate(savedInstanceState);
  }

  /**
   * Removes every pending retry post so the fetch loop stops with the activity, then unregisters
   * the install listener.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.retryHandler.removeCallbacksAndMessages(null);
    if (this.appUpdateManager != null && this.installStateListener != null) {
      AppUpdateManager manager = this.appUpdateManager;
      Intrinsics.checkNotNull(manager);
      InstallStateUpdatedListener listener = this.installStateListener;
      Intrinsics.checkNotNull(listener);
      manager.unregisterListener(listener);
    }

  }

  /**
   * Handles a plain-text SEND delivered to this existing instance, and the pager moves to page 1
   * in both cases. When signed in, the extra is removed so it is not handled twice and the text
   * goes to the ActionListener; when signed out, only a login toast is shown. Exceptions,
   * including a missing pager before setupViews, are printed and swallowed.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String shareableTextExtra;
    try {
      if (intent != null
              && Intrinsics.areEqual("android.intent.action.SEND", intent.getAction())
              && MimeTypeFilter.matches(intent.getType(), "text/plain")
              && (shareableTextExtra = intent.getStringExtra("android.intent.extra.TEXT")) != null) {
        Log.d("MainActivity", "shareableTextExtra: " + shareableTextExtra);
        if (!AccountManager.companion.isLoggedIn()) {
          ViewPager2 pager = (ViewPager2)this.findCachedView(R.id.viewPager);
          Intrinsics.checkNotNull(pager);
          pager.setCurrentItem(1, true);
          ToastUtils.showToast((Context)this, "Please login with Instagram first");
        } else {
          intent.removeExtra("android.intent.extra.TEXT");
          ViewPager2 pager = (ViewPager2)this.findCachedView(R.id.viewPager);
          Intrinsics.checkNotNull(pager);
          pager.setCurrentItem(1, true);
          MainActivity.ActionListener listener = this.actionListener;
          Intrinsics.checkNotNull(listener);
          listener.onSharedText(shareableTextExtra);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Pause and resume are forwarded to the ad SDK.
   */
  @Override
  protected void onPause() {
    super.onPause();
    IronSource.onPause((Activity)this);
  }

  /**
   * Checks the update state each time the activity returns to the foreground.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (this.appUpdateManager != null) {
      AppUpdateManager manager = this.appUpdateManager;

      assert manager != null;
      manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
        @Override
        public final void onSuccess(AppUpdateInfo appUpdateInfo) {
          MainActivity.onResumeUpdateCheck(MainActivity.this, appUpdateInfo);
        }
      });
    }

    IronSource.onResume((Activity)this);
  }

  /**
   * Builds a new connectivity checker on each start and only warns with a toast when offline;
   * nothing is blocked.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.networkChecker = new ConnectivityChecker((Context)this);
    if (!this.networkChecker.isConnected()) {
      Toast.makeText((Context)this, this.getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Request code 101 routes the result to the header refresh in onActivityResult.
   */
  public final void launchLogin() {
    Intent intent = new Intent(this, LoginWebViewActivity.class);
    MainActivity.this.startActivityForResult(intent,LOGIN_REQUEST_CODE);
  }

  /**
   * Builds the UI once remote config is applied, from the startup fetch path. findCachedView
   * entries refer to views in the layout set here.
   */
  @SuppressLint({"RestrictedApi"})
  public final void setupViews() {

    this.setContentView(R.layout.activity_main);
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    Toolbar stickersToolbar = (Toolbar)this.findViewById(R.id.stickers_toolbar);
    Toolbar instaToolbar = (Toolbar)this.findViewById(R.id.insta_toolbar);
    TextView titleText = (TextView)this.findViewById(R.id.titleText);
    final View refreshIcon = this.findViewById(R.id.ivRefresh);
    final View popupIcon = this.findViewById(R.id.ivPopUp);
    popupIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        MainActivity.showPopupMenu(MainActivity.this, popupIcon, view);
      }
    });
    View accountLayout = this.findCachedView(R.id.accountLayout);
    accountLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        MainActivity.onAddAccountClick(MainActivity.this, it);
      }
    });
    View historyButton = this.findCachedView(R.id.historyButton);
    historyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        MainActivity.onHistoryClick(MainActivity.this, it);
      }
    });
    View instagramButton = this.findCachedView(R.id.instagramButton);
    instagramButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        MainActivity.onInstagramClick(MainActivity.this, it);
      }
    });


    MainActivity.this.sectionsPagerAdapter = new SectionsPagerAdapter(this);

    ViewPager2 pager = (ViewPager2)this.findCachedView(R.id.viewPager);
    Intrinsics.checkNotNull(pager);
    SectionsPagerAdapter adapter = MainActivity.this.sectionsPagerAdapter;
    if (adapter == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sectionsPagerAdapter");

    }

    pager.setAdapter(adapter);
    pager = (ViewPager2)this.findCachedView(R.id.viewPager);
    Intrinsics.checkNotNull(pager);
    // An offscreen limit of 3 keeps all three pages alive.
    pager.setOffscreenPageLimit(3);
    pager = (ViewPager2)this.findCachedView(R.id.viewPager);
    Intrinsics.checkNotNull(pager);
    // Swiping is disabled, so pages change only through the tabs or from code.
    pager.setUserInputEnabled(false);
    pager = (ViewPager2)this.findCachedView(R.id.viewPager);
    TabLayout tabLayout = (TabLayout)this.findCachedView(R.id.tabs);
    final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3};
    TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
      @Override
      public final void onConfigureTab(TabLayout.Tab tab, int position) {
        MainActivity.configureTab(MainActivity.this, TAB_TITLES, tab, position);
      }
    });
    // attach creates one tab per adapter page, each configured through configureTab.
    mediator.attach();
    ((TabLayout)this.findCachedView(R.id.tabs)).addOnTabSelectedListener(new TabSelectionListener(instaToolbar, stickersToolbar, this, popupIcon, refreshIcon, titleText));
    refreshIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        MainActivity.onRefreshClick(refreshIcon, MainActivity.this, view);
      }
    });
    // The tab listener fires only on later changes, so the initial state for the stickers tab is
    // set here.
    instaToolbar.setVisibility(View.GONE);
    // true redraws the header without calling the ActionListener.
    this.updateInstaHeader(true);

  }

  /**
   * Empty holder with no members; the static block creates one instance and discards it.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }

  /**
   * Registered through setRefreshListener and called after the refresh icon starts a forced config
   * fetch.
   */
  public interface RefreshListener {
    void onRefresh();
  }

  /**
   * Registered through setActionListener. onHeaderChanged follows header refreshes that are not
   * header-only, and onSharedText receives the text of an accepted share.
   */
  public interface ActionListener {
    void onHeaderChanged();

    void onSharedText(String text);
  }
}
