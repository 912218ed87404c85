package org.evmenix.lipstick;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.evmenix.lipstick.shadows.ShadowLipstickNativeMethods;
import org.qtproject.qt5.android.bindings.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts LauncherActivity as Android does, with the bridge's process-wide state of a new process. */
final class Launcher {
    private Launcher() {
    }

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
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                try {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
