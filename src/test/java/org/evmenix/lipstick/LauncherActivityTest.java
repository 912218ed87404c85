/*
 * Brings up LauncherActivity through Launcher.start and follows it through its life cycle. The
 * checks cover the immersive, keyguard-dismissing window, the notification placeholder and touch
 * service set up at start, and a Back key that does not leave. They also cover the events sent to
 * the native side on home intents and on pause and resume, and the process being killed on
 * destroy.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.valnolor.launcher.R;

import java.util.Arrays;

import org.evmenix.lipstick.shadows.ShadowLipstickNativeMethods;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.LauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startsTheLauncher() {
        ActivityController<LauncherActivity> controller = Launcher.start();
        LauncherActivity activity = controller.get();
        Application application = RuntimeEnvironment.getApplication();

        // All three flags must be set; other system UI bits are masked off.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);

        // Before any listener is bound, the bridge holds only id 1, whose summary is the
        // notifications-disabled text.
        assertArrayEquals(new int[] { 1 }, LipstickBridge.getNotificationIds());
        assertEquals(application.getString(R.string.notifications_disabled_summary),
                LipstickBridge.getNotification(1).summary);
        assertEquals(TouchListenerService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());

        // Back is consumed on key down and on key up, and onBackPressed leaves the activity
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The record is cleared so the expected list holds only what the next steps send.
        ShadowLipstickNativeMethods.reset();
        // Only the intent with CATEGORY_HOME sends "home pressed"; the bare MAIN intent sends
        // nothing.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        controller.pause().resume();
        assertEquals(Arrays.asList("home pressed", "pause", "resume"),
                ShadowLipstickNativeMethods.received());

        controller.pause().stop().destroy();
        // Destroying the activity kills the launcher's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
