// Stand-in for Play Core's AppUpdateManagerFactory (no registry serves com.google.android.play:core).
// The managers it creates share one static update state. It answers "no update"
// (UPDATE_NOT_AVAILABLE) until a test says otherwise through these static hooks:
//   setUpdateAvailable(boolean) / setUpdateAvailability(int UpdateAvailability.*)  - what Play reports;
//   pushInstallState(int InstallStatus.*) - records the install status and tells every registered
//     InstallStateUpdatedListener (e.g. DOWNLOADED after a flexible download, FAILED);
//   getLastUpdateType() - the AppUpdateType of the last started flow, -1 if none;
//   getInstallStatus() - the current install status; reset() - back to "no update", no listeners.
// startUpdateFlowForResult starts, for result, an Intent with ACTION_UPDATE_FLOW and extra
// EXTRA_UPDATE_TYPE standing for Play's update screen (under Robolectric a test answers it with
// shadowOf(activity).receiveResult(...)); completeUpdate installs a downloaded update.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppUpdateManagerFactory {

    public static final String ACTION_UPDATE_FLOW = "com.google.android.play.core.appupdate.UPDATE_FLOW";
    public static final String EXTRA_UPDATE_TYPE = "update_type";

    private static final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static volatile int installStatus = InstallStatus.UNKNOWN;
    private static volatile int lastUpdateType = -1;

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new Manager();
    }

    public static void setUpdateAvailable(boolean available) {
        setUpdateAvailability(available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE);
    }

    public static void setUpdateAvailability(int availability) {
        updateAvailability = availability;
    }

    public static void pushInstallState(int status) {
        installStatus = status;
        InstallState state = new InstallState(status);
        for (InstallStateUpdatedListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    public static int getLastUpdateType() {
        return lastUpdateType;
    }

    public static int getInstallStatus() {
        return installStatus;
    }

    public static void reset() {
        listeners.clear();
        updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        installStatus = InstallStatus.UNKNOWN;
        lastUpdateType = -1;
    }

    private static final class Manager implements AppUpdateManager {

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return new Task<>(new AppUpdateInfo(updateAvailability, installStatus));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
                throws IntentSender.SendIntentException {
            if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
                return false;
            }
            try {
                // Outside a test nothing handles this action, so the call ends in
                // SendIntentException instead of opening Play's update screen.
                activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW).putExtra(EXTRA_UPDATE_TYPE, appUpdateType), requestCode);
            } catch (ActivityNotFoundException e) {
                throw new IntentSender.SendIntentException(e);
            }
            lastUpdateType = appUpdateType;
            return true;
        }

        @Override
        public Task<Void> completeUpdate() {
            // Only a DOWNLOADED update installs: listeners get INSTALLED and the app keeps
            // running, whereas the real call restarts the app.
            if (installStatus == InstallStatus.DOWNLOADED) {
                updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
                pushInstallState(InstallStatus.INSTALLED);
            }
            return new Task<>(null);
        }

        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }
    }
}
