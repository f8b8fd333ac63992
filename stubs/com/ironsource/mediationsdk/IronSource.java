// Stand-in for ironSource's IronSource (no registry serves the ironSource SDK): ad mediation is not
// rebuilt, so the activity lifecycle calls have nothing to pause or resume.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    private IronSource() {
    }

    public static void onPause(Activity activity) {
        // No mediated ad networks run in this build.
    }

    public static void onResume(Activity activity) {
        // No mediated ad networks run in this build.
    }
}
