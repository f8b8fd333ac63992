// Stand-in for Play Core's InstallState (no registry serves com.google.android.play:core): the
// install status pushed to InstallStateUpdatedListeners.
package com.google.android.play.core.install;

public class InstallState {

    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
