/*
 * Stand-in for the native Qt home screen, which is not part of this repository. In the real
 * program LipstickNativeMethods' native methods are linked to it; here this Robolectric shadow
 * takes their place: each event prints one line naming it and its values, and is kept so that a
 * test can read what reached the native side. A boolean setting answers from the Java system
 * property of the same key. Registered for every Robolectric run in robolectric.properties.
 */
package org.evmenix.lipstick.shadows;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.evmenix.lipstick.LipstickNativeMethods", isInAndroidSdk = false)
public class ShadowLipstickNativeMethods {
    private static final List<String> received = new ArrayList<String>();

    /** The events received so far, one line each, oldest first. */
    public static List<String> received() {
        return received;
    }

    /** Forgets the events received so far. */
    public static void reset() {
        received.clear();
    }

    private static void receive(String event) {
        System.out.println("[native] " + event);
        received.add(event);
    }

    /** The fields of an info struct, as name=value pairs. */
    private static String fields(Object info) {
        StringBuilder builder = new StringBuilder();
        for (Field field : info.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                builder.append(' ').append(field.getName()).append('=').append(field.get(info));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }

    @Implementation
    protected static void nativeOnBatteryStatus(int percentage, int plugged) {
        receive("battery " + percentage + "% plugged " + plugged);
    }

    @Implementation
    protected static void nativeOnBluetoothStateChanged(boolean enabled, boolean connected) {
        receive("bluetooth enabled=" + enabled + " connected=" + connected);
    }

    @Implementation
    protected static void nativeOnCellularStateChanged(
            @ClassName("org.evmenix.lipstick.CellularInfo") Object info) {
        receive("cellular" + fields(info));
    }

    @Implementation
    protected static void nativeOnConnectivityChanged(
            @ClassName("org.evmenix.lipstick.ConnectivityInfo") Object info) {
        receive("connectivity" + fields(info));
    }

    @Implementation
    protected static void nativeOnDataActivity(int direction) {
        receive("data activity " + direction);
    }

    @Implementation
    protected static void nativeOnHomePressed() {
        receive("home pressed");
    }

    @Implementation
    protected static void nativeOnNotificationPosted(int id) {
        receive("notification posted " + id);
    }

    @Implementation
    protected static void nativeOnNotificationRemoved(int id) {
        receive("notification removed " + id);
    }

    @Implementation
    protected static void nativeOnPackageChange() {
        receive("package change");
    }

    @Implementation
    protected static void nativeOnPause() {
        receive("pause");
    }

    @Implementation
    protected static void nativeOnResume() {
        receive("resume");
    }

    @Implementation
    protected static void nativeOnScreenStateChanged(boolean screenOn) {
        receive("screen " + (screenOn ? "on" : "off"));
    }

    @Implementation
    protected static void nativeOnThumbnailReceived(int taskId, Bitmap thumbnail) {
        receive("thumbnail task " + taskId + " " + thumbnail.getWidth() + "x" + thumbnail.getHeight());
    }

    @Implementation
    protected static boolean nativeGetBooleanSetting(String key) {
        boolean value = "true".equals(System.getProperty(key));
        receive("setting " + key + " = " + value);
        return value;
    }
}
