package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrivik.tamilandastickers.model.AppUpdate;
import com.elrivik.tamilandastickers.model.Banner;

import java.util.List;

/**
 * App-wide settings filled from remote config (see MainActivity.applyRemoteConfig), plus the
 * persisted count of opened previews that paces the interstitial ads.
 */
public class ApiConfig {
    private static final String PREFS_NAME = "api_config";
    private static final String KEY_OPENED_COUNT = "opened_count";

    /**
     * There is one process-wide instance, created lazily. getInstance is synchronized so
     * concurrent first calls share it.
     */
    private static ApiConfig instance;
    /**
     * Only the application context is kept, so this static field never holds on to an activity.
     */
    private static Context appContext;

    public String authToken;
    public String baseUrl;
    public String contentsUrl;
    public String privacyPolicyUrl;
    public List<Banner> banners;
    public boolean instaSearchEnabled;
    public AppUpdate appUpdate;

    private boolean forced;
    private int playStatusInterval;
    /**
     * The count starts at 0 and stays only in memory until load() reads the saved value.
     */
    private Integer openedCount = 0;

    private ApiConfig() {
    }

    public static synchronized ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    /**
     * Called once from StickerApp.onCreate; the opened count is kept in this context's preferences.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    public void setAppUpdate(AppUpdate appUpdate) {
        this.appUpdate = appUpdate;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    public void setPlayStatusInterval(int playStatusInterval) {
        this.playStatusInterval = playStatusInterval;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setContentJsonUrl(String contentJsonUrl) {
        this.contentsUrl = contentJsonUrl;
    }

    public void setAuthKey(String authKey) {
        this.authToken = authKey;
    }

    public void setInstaSearchEnabled(boolean instaSearchEnabled) {
        this.instaSearchEnabled = instaSearchEnabled;
    }

    /**
     * Counts one more opened preview and saves the count, so the ad pacing survives restarts.
     */
    public synchronized void load() {
        // Before init() runs, the count grows only in memory and starts from 0 again in each
        // process.
        if (appContext == null) {
            openedCount = openedCount + 1;
            return;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The saved value is read fresh, not taken from the field. The in-memory count before init
        // is therefore discarded once preferences become available.
        openedCount = preferences.getInt(KEY_OPENED_COUNT, 0) + 1;
        // apply() saves in the background, so load() does not block on disk.
        preferences.edit().putInt(KEY_OPENED_COUNT, openedCount).apply();
    }

    public Integer getOpenedCount() {
        return openedCount;
    }

    /**
     * True on every playStatusInterval-th open, e.g. opens 3, 6, 9 for an interval of 3. Without
     * a configured interval no ad is shown.
     */
    public boolean shouldShowAd(Integer count) {
        // An interval of 0 (the default) or less turns ads off, and a null count never shows one.
        // With an interval of 4, counts 4 and 8 show an ad and 5 does not.
        return playStatusInterval > 0 && count != null && count % playStatusInterval == 0;
    }
}
