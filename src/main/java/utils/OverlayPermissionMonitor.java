/*
 * Watches this app's overlay (system alert window) app-op and, once the op reads as allowed,
 * relaunches MainActivity as a fresh task and stops watching. startListening registers
 * overlayOpListener with AppOpsManager. The listener keeps only changes for this package and posts
 * checkOverlayPermission to the handler. That runnable reads the current mode, logs any change,
 * and on allowed launches the activity and calls stopListening. stopListening clears the shared
 * state, unregisters the listener and drops any queued check. A check runs only after an op
 * change, never at startListening itself.
 */
package utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.evvitro.francesco.promemoria.MainActivity;

public class OverlayPermissionMonitor  {
    private final Context context;
    private final AppOpsManager appOpsManager;
    private final Handler handler;
    /**
     * Boxed so that null means no reading yet, which makes the first check after a start always
     * log.
     */
    private Boolean lastValue;
    private boolean isListening;

    public OverlayPermissionMonitor(Context context) {
        this.context = context;
        appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // monitor must be created on a thread that has one; checks then run there instead of in
        // the app-op callback.
        handler = new Handler();
    }

    private final AppOpsManager.OnOpChangedListener overlayOpListener =
            new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // A null package name is let through; only changes reported for another
                    // package are ignored.
                    if (packageName != null && !context.getPackageName().equals(packageName)) {
                        return;
                    }
                    if (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                        handler.post(checkOverlayPermission);
                    }
                }
            };

    public void startListening() {
        appOpsManager.startWatchingMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context.getPackageName(), overlayOpListener);
        isListening = true;
    }

    private final Runnable checkOverlayPermission =
            new Runnable() {
                @Override
                public void run() {
                    // Drops a check that arrives after stopListening cleared the flag, or before
                    // startListening set it.
                    if (!isListening) {
                        return;
                    }

                    boolean newValue =
                            appOpsManager.checkOpNoThrow(
                                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                    Process.myUid(),
                                    context.getPackageName())
                                    == AppOpsManager.MODE_ALLOWED;
                    // Example: with lastValue null and newValue false, false is stored and logged;
                    // a later false logs nothing; a later true is stored and logged.
                    if (lastValue == null || lastValue != newValue) {
                        lastValue = newValue;
                        Log.e ("OverlayPermissionMonitor", "Overlay permission changed: " + lastValue);
                    }

                    // lastValue equals newValue here, so this branch is taken on every check that
                    // finds the mode allowed, not only on a change.
                    if (lastValue) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        // Stopping right after the launch unregisters the listener, so
                        // MainActivity is started once per startListening.
                        stopListening();
                    }
                }
            };

    public void stopListening() {
        // Clearing lastValue makes the next session log its first reading again.
        lastValue = null;
        isListening = false;
        appOpsManager.stopWatchingMode(overlayOpListener);
        handler.removeCallbacks(checkOverlayPermission);
    }
}
