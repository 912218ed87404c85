/*
 * Moves a task to the front and keeps pushing it there again while the launcher's own task stays
 * on top. activateApp makes the first move, then reset arms a poll that runs every CHECK_INTERVAL
 * ms. Each run either schedules itself again or sets activatingId back to -1, which marks that no
 * poll is pending.
 */
package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

class ActivationManager implements Runnable {
    static final int MAX_RETRIES  = 20;
    static final int CHECK_INTERVAL = 250;

    private Context context;
    private Handler handler;
    private int activatingId = -1;
    private int retries = 0;

    /** Constructor */
    ActivationManager(Context ctx) {
        context = ctx;
        handler = new Handler();
    }

    /** Activate given application */
    public void activateApp(int id) {
        ActivityManager manager =
            (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        manager.moveTaskToFront(id, 0);
        reset(id);
    }

    /** Reset state for given application */
    public void reset(int id) {
        // Schedule only when idle, so a call during polling changes the target of the running loop
        // rather than starting a second one.
        if (activatingId == -1) {
            handler.postDelayed(this, CHECK_INTERVAL);
        }
        activatingId = id;
        retries = 0;
    }

    /** Periodic check for application activation */
    @Override
    public void run() {
        int id = LipstickBridge.getTopmostTaskId();
        if (id != activatingId && id == LipstickBridge.getOwnTaskId()) {
            // At most 20 re-pushes spaced 250 ms apart gives about five seconds of retrying per
            // reset.
            if (++retries <= MAX_RETRIES) {
                ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
                manager.moveTaskToFront(activatingId, 0);
                handler.postDelayed(this, CHECK_INTERVAL);
            } else {
                activatingId = -1;
            }
        } else {
            activatingId = -1;
        }
    }
}
