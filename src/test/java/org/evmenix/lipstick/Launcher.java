/*
 * Starts LauncherActivity for tests and gives them helpers that stand in for parts of Android.
 * start wipes the non-final statics of LipstickBridge and NotificationManager and the record of
 * native calls, then sets up the activity. setTasks and windows write and read shadows of the
 * activity and window services, and broadcast delivers an intent and runs its receivers. lastEvent
 * reads the native call record that start resets.
 */
package org.evmenix.lipstick;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.evmenix.lipstick.shadows.ShadowLipstickNativeMethods;
import org.qtproject.qt5.android.bindings.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts LauncherActivity as Android does, with the bridge's process-wide state of a new process. */
final class Launcher {
    private Launcher() {
    }

    /**
     * setup runs create, start, postCreate, resume and visible. Clearing must come first, because
     * clearing afterwards would wipe what the activity's creation stored in the bridge.
     */
    static ActivityController<LauncherActivity> start() {
        clearStatics(LipstickBridge.class);
        clearStatics(NotificationManager.class);
        ShadowLipstickNativeMethods.reset();
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /** Robolectric keeps one class loader across tests, so static state is cleared as a new process would have it. */
    private static void clearStatics(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Final statics are left as they are; int fields are reset to 0 and every other field
            // to null.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                try {
                    // Needed for private fields; a failure to set a field becomes an
                    // AssertionError, so the test fails at once.
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The running tasks, topmost first, with task ids 1, 2, ... */
    static void setTasks(String... packageNames) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        for (String packageName : packageNames) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Ids count from 1 in argument order: setTasks("a", "b") gives a id 1 and b id 2, with
            // a as the topmost task. Each task's base and top activity is packageName + ".Main".
            task.id = tasks.size() + 1;
            task.baseActivity = new ComponentName(packageName, packageName + ".Main");
            task.topActivity = task.baseActivity;
            tasks.add(task);
        }
        Context context = RuntimeEnvironment.getApplication();
        // The shadow's whole task list is replaced, so each call forgets the tasks set before.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** The views of the given type that are added to the window manager. */
    static List<View> windows(Class<? extends View> type) {
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<View>();
        // The window manager shadow's view list holds what has been added and not yet removed;
        // only views of the requested type are kept.
        for (View view : windowManager.getViews()) {
            if (type.isInstance(view)) {
                views.add(view);
            }
        }
        return views;
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last event that reached the native side. */
    static String lastEvent() {
        List<String> received = ShadowLipstickNativeMethods.received();
        // Throws if nothing has reached the native side since the last reset.
        return received.get(received.size() - 1);
    }
}
