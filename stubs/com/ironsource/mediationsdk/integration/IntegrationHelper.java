// Stand-in for ironSource's IntegrationHelper (no registry serves the ironSource SDK): there are no
// mediated adapters to validate.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {

    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        // No ironSource adapters are integrated in this build, so there is nothing to check.
    }
}
