/*
 * Converts each battery broadcast into a percentage and a plug state and passes both to
 * LipstickBridge.
 */
package org.evmenix.lipstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Listener monitors battery level and charging state
 */
class BatteryStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
                                         BatteryManager.BATTERY_PLUGGED_AC);
        // Integer math scales the level to 0..100, so level 2 of scale 3 gives 66. Missing extras
        // fall back to 50 of 100, plugged into AC.
        LipstickBridge.onBatteryStatus(level * 100 / scale, plugged);
    }
}
