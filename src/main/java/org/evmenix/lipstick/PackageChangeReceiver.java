package org.evmenix.lipstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * PackageChangeReceiver class
 * Informs Lipstick when changes to installed packages occur.
 */

public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received broadcast is forwarded without inspecting the intent.
        LipstickBridge.onPackageChange();
    }
}
