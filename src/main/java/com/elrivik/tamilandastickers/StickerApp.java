/*
 * Runs once per process, before any activity, storing the application context and starting the
 * app-wide singletons so other code can reach them through static fields.
 */
package com.elrivik.tamilandastickers;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import device.DeviceInfo;
import network.AccountManager;
import util.ApiConfig;

/**
 * Holds the app-wide Volley queue and remote config, and gives the context-free singletons
 * (ApiConfig, DeviceInfo, PackDirectoryHelper) the application context.
 */
public class StickerApp extends Application {
    /**
     * These static fields stay null until onCreate has run.
     */
    public static RequestQueue requestQueue;
    public static FirebaseRemoteConfig remoteConfig;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is set first so it is ready for the init calls below; remoteConfig is fetched
        // only after its init call.
        appContext = getApplicationContext();
        ApiConfig.init(appContext);
        DeviceInfo.init(appContext);
        AccountManager.init(appContext);
        requestQueue = Volley.newRequestQueue(appContext);
        FirebaseRemoteConfig.init(appContext);
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }
}
