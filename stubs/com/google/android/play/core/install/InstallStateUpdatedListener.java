// Stand-in for Play Core's InstallStateUpdatedListener (no registry serves com.google.android.play:core).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
