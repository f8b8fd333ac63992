// Stand-in for Facebook Audience Network's AdSettings (no registry serves audience-network-sdk):
// FAN ads are not rebuilt, so registering a test device has no ad request to affect.
package com.facebook.ads;

public class AdSettings {

    private AdSettings() {
    }

    /**
     * The hash is ignored here; the SDK records it so this device gets test ads.
     */
    public static void addTestDevice(String deviceIdHash) {
        // No Audience Network requests are made in this build.
    }
}
