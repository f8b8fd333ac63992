package device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable per-install device id, sent as the "udid" header to the sticker server. It is a random
 * UUID made on first use and kept in the app's preferences.
 */
public class DeviceInfo {
    private static final String PREFS_NAME = "device_info";
    private static final String KEY_UDID = "udid";

    private static DeviceInfo instance;
    /**
     * Null until init runs, and until then getUdid cannot read or store preferences.
     */
    private static Context appContext;

    private String udid;

    private DeviceInfo() {
    }

    /**
     * Called once from StickerApp.onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public synchronized String getUdid() {
        // Before init the id is random and kept in memory only. Once set, it is returned as is,
        // and preferences are not consulted again in this process.
        if (udid == null && appContext == null) {
            udid = UUID.randomUUID().toString();
        }
        if (udid == null) {
            SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            udid = preferences.getString(KEY_UDID, null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                // apply writes asynchronously. The field already holds the value, so later calls
                // do not depend on the write.
                preferences.edit().putString(KEY_UDID, udid).apply();
            }
        }
        return udid;
    }
}
