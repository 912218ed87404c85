package org.evmenix.lipstick;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Interface for native methods
 */
class LipstickNativeMethods {

    /**
     * Each public wrapper below calls its native counterpart and catches UnsatisfiedLinkError, so
     * framework callbacks that arrive before the native library is linked are logged and dropped
     * instead of crashing.
     */
    private static native void nativeOnBatteryStatus(int percentage, int plugged);
    /**
     * Send battery status from the Android framework to Lipstick.
     *
     * @param percentage The percentage of charge on the battery.
     * @param plugged The power source the battery is plugged into, as in
     *        BatteryManager.EXTRA_PLUGGED.
     */
    public static void onBatteryStatus(int percentage, int plugged) {
        // The event is not queued for later; if the native side is not linked yet, this status
        // update is lost.
        try {
            nativeOnBatteryStatus(percentage, plugged);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }
    
    private static native void nativeOnBluetoothStateChanged(boolean enabled, boolean connected);
    /**
     * Send Bluetooth status from the Android framework to Lipstick.
     *
     * @param enabled true if Bluetooth is enabled, false otherwise
     * @param connected true if at least one device is connected via
     *        Bluetooth, false otherwise.
     */
    public static void onBluetoothStateChanged(boolean enabled, boolean connected) {
        try {
            nativeOnBluetoothStateChanged(enabled, connected);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }
    
    /**
     * The native side receives the CellularInfo object itself, so its field names and types form
     * part of the native contract.
     */
    private static native void nativeOnCellularStateChanged(CellularInfo info);
    /**
     * Send cellular information from the Android framework to Lipstick.
     *
     * @param info
     *            Object containing information about the state of the
     *            cellular layer.
     */
    public static void onCellularStateChanged(CellularInfo info) {
        try {
            nativeOnCellularStateChanged(info);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * Like the cellular call, this passes the whole object across to native code; renaming its
     * fields breaks the native side.
     */
    private static native void nativeOnConnectivityChanged(ConnectivityInfo info);
    /**
     * Send connectivity information from the Android framework to Lipstick.
     * Described whether any form of network connectivity (e.g. Wifi, Ethernet)
     * is available.
     *
     * @param info Object containing network information
     */
    public static void onConnectivityChanged(ConnectivityInfo info) {
        try {
            nativeOnConnectivityChanged(info);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    private static native void nativeOnDataActivity(int direction);
    /**
     * Send data activity information from Android framework to Lipstick.
     *
     * @param direction The direction of data activity, as in
     *        TelephonyManager.DATA_ACTIVITY_*.
     */
    public static void onDataActivity(int direction) {
        try {
            nativeOnDataActivity(direction);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    private static native void nativeOnHomePressed();
    /**
     * Send messages from the Android framework informing Lipstick when the
     * user presses the Home key.
     */    
    public static void onHomePressed() {
        try {
            nativeOnHomePressed();
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * Notification ids here are the integer ids assigned by NotificationManager, not Android's own
     * notification ids.
     */
    private static native void nativeOnNotificationPosted(int id);
    /**
     * Forwards a newly assigned or updated notification id; the content is fetched back by id
     * through NotificationManager.
     */
    public static void onNotificationPosted(int id) {
        try {
            nativeOnNotificationPosted(id);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    private static native void nativeOnNotificationRemoved(int id);
    /**
     * Forwards the id of a notification already dropped from NotificationManager's maps, so
     * lookups by this id fail afterwards.
     */
    public static void onNotificationRemoved(int id) {
        try {
            nativeOnNotificationRemoved(id);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    private static native void nativeOnPackageChange();    
    /**
     * Internal use.
     * Sends the signal from the framework layer to the C++ layer if a
     * system package has been changed or removed.
     */
    public static void onPackageChange() {
        try {
            nativeOnPackageChange();
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }
    
    private static native void nativeOnPause();
    /**
     * Sends the message from the Android framework to Lipstick that the
     * framework is being paused.
     */
    public static void onPause() {
      try {
        nativeOnPause();
      }
      catch (UnsatisfiedLinkError e) {
          Log.w("Lipstick", "Lipstick not loaded yet");
      }
    }

    private static native void nativeOnResume();
    /**
     * Sends the message from the Android framework to Lipstick that the
     * Android framework is resuming operations.
     */
    public static void onResume() {
        try {
            nativeOnResume();
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    private static native void nativeOnScreenStateChanged(boolean screenOn);
    /**
     * Sends a messages from the Android framework when the display state
     * is changed.
     * 
     * @param screenOn
     *            A boolean value indicating whether the screen is now
     *            turned on.
     */
    public static void onScreenStateChanged(boolean screenOn) {
        try {
            nativeOnScreenStateChanged(screenOn);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * The Bitmap reference is handed to native code as is.
     */
    private static native void nativeOnThumbnailReceived(int taskId, Bitmap thumbnail);
    /**
     * Helper method for sending a thumbnail to Lipstick.
     * 
     * @param taskId ID of the task the thumbnail belongs to
     * @param thumbnail The thumbnail image
     */
    public static void onThumbnailReceived(int taskId, Bitmap thumbnail) {
        try {
            nativeOnThumbnailReceived(taskId, thumbnail);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    private static native boolean nativeGetBooleanSetting(String key);
    /**
     * Retrieves a boolean setting, e.g. whether Wifi is enabled, from Lipstick.
     * 
     * @param key
     *            The key identifying the setting to be retrieved.
     * @return Whether the setting is set to true or false.
     */
    public static boolean getBooleanSetting(String key) {
        // Falls back to false when the native library is not linked, so callers cannot tell a
        // false setting from an unloaded library.
        boolean result = false;
        
        try {
            result = nativeGetBooleanSetting(key);
        }
        catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
        
        return result;
    }
}
