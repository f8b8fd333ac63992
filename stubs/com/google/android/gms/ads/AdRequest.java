// Stand-in for Google Mobile Ads' AdRequest (no registry serves play-services-ads): an empty
// request built by its Builder; isTestDevice treats an emulated device as a test device, as AdMob does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Build;

public class AdRequest {

    private AdRequest() {
    }

    public boolean isTestDevice(Context context) {
        String fingerprint = Build.FINGERPRINT;
        return fingerprint != null && (fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || fingerprint.startsWith("robolectric"));
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
