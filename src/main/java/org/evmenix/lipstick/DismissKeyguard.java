/*
 * A receiver lives only as long as the activity: it is registered in onCreate and unregistered in
 * onDestroy. Its only action is to call finish on the outer activity.
 */
package org.evmenix.lipstick;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activity for dismissing keyguard
 *
 * Shows a window flagged to dismiss the keyguard and finishes once the user is present.
 */
public class DismissKeyguard extends Activity {

    UserPresentReceiver userPresentReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        userPresentReceiver = new UserPresentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, since a receiver left registered would
        // leak the destroyed activity.
        unregisterReceiver(userPresentReceiver);
    }

    private class UserPresentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Because the receiver is an inner class, it can call finish on the enclosing activity
            // directly.
            if (intent.getAction() == Intent.ACTION_USER_PRESENT) {
                finish();
            }
        }
    };

}
