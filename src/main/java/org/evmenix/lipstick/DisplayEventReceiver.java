package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Listener for capturing screen on or off events.
 */
class DisplayEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than screen on counts as screen off.
        boolean on = (intent.getAction() == Intent.ACTION_SCREEN_ON);
        LipstickBridge.onScreenStateChanged(on);

        // Nothing beyond the state report happens unless the lockscreen replacement setting is
        // enabled.
        if (on && LipstickBridge.getBooleanSetting(gLockscreenConfigKey)) {
            /* When the lockscreen is to be replaced, check which task is
             * on top; only when it belongs to another package is the
             * keyguard dismissing activity started.
             */

            String home = context.getPackageName();
            ActivityManager manager =
              (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            // Assumes at least one running task; an empty list would throw here.
            ActivityManager.RunningTaskInfo topmost = tasks.get(0);
            ComponentName top = topmost.baseActivity;

            // When the launcher's own package is on top, its own lockscreen is assumed to handle
            // the keyguard.
            if (!top.getPackageName().equals(home)) {
                /* Another package is on top. */
                Intent i = new Intent(context, DismissKeyguard.class);
                // A new-task flag is required to start an activity from a non-activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    private static final String gLockscreenConfigKey =
        "/desktop/lipstick-jolla-home/replace_lockscreen";
}
