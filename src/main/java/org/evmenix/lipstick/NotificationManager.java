package org.evmenix.lipstick;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps source keys and lipstick ids in two maps that must stay in step: notifications maps key to
 * entry, idMapping maps entry id back to key.
 */
class NotificationManager {

    // ID of a pseudo-notification used to alert the user that
    // notifications are disabled until they opt in.
    public static final String NOTIFICATIONS_DISABLED_KEY = "NOTIFICATIONS_DISABLED";

    public static final String NOTIFICATIONS_NOT_SUPPORTED_KEY = "NOTIFICATIONS_NOT_SUPPORTED";

    // ID of a pseudo-notification used to inform the user that limited
    // notification functionaly is available.
    public static final String NOTIFICATIONS_PARTIAL_SUPPORT_KEY = "NOTIFICATIONS_PARTIAL_SUPPORT";
    
    /**
     * Lazily created singleton with no locking, so instance() is expected to be called from one
     * thread.
     */
    private static NotificationManager _instance;

    /**
     * Ids start at 1 and only increase, so a removed id is never handed out again.
     */
    int nextId;
    private Map<Object, ManagedNotification> notifications;
    private Map<Integer, Object> idMapping;
    private NotificationSource service;

    /**
     * Posts the "disabled" pseudo-notification at once, so the first id, 1, always belongs to it.
     */
    NotificationManager() {

        nextId = 1;
        notifications = new HashMap<Object, NotificationManager.ManagedNotification>();
        idMapping = new HashMap<Integer, Object>();

        service = null;

        // Install a pseudo-notification to tell the user to enable the service.
        NotificationInfo info = new NotificationInfo();
        info.summary = LipstickBridge
                .getStringResource("notifications_disabled_summary");
        info.body = LipstickBridge
                .getStringResource("notifications_disabled_body");
        info.userRemovable = false;
        postNotification(NOTIFICATIONS_DISABLED_KEY, info);
    }

    public static NotificationManager instance() {
        if (_instance == null) {
            _instance = new NotificationManager();
        }
        return _instance;
    }

    /**
     * Called by a notification service
     * 
     * @param source the service that has started
     */
    public void serviceStarted(NotificationSource source) {
        // Stored before the legacy check below because that branch reads its context through
        // service.
        service = source;

        // Remove the pseudo-notification that tells the user to enable
        // notifications.
        removeNotification(NOTIFICATIONS_DISABLED_KEY);

        // Older platforms go through the accessibility-based source, so an extra
        // pseudo-notification warns of reduced support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Inform users about the limited notification support.
            NotificationInfo info = new NotificationInfo();
            Context context = service.getContext();
            info.summary = LipstickBridge.getStringResource("limited_notifications_summary", context);
            info.body = LipstickBridge.getStringResource("limited_notifications_body", context);
            info.userRemovable = false;
            postNotification(NOTIFICATIONS_PARTIAL_SUPPORT_KEY, info);

        }
    }

    public boolean isServiceRunning() {
        return this.service != null;
    }

    /**
     * Post or update a notification.
     * 
     * @param key key identifying the notification at its source
     * @param info the notification's content
     */
    public void postNotification(Object key, NotificationInfo info) {
        ManagedNotification notification;
        // Reposting an existing key keeps its id and only replaces the content, so lipstick sees
        // an update, not a new entry.
        if (notifications.containsKey(key)) {
            notification = notifications.get(key);
        }
        else {
            notification = new ManagedNotification();
            notification.id = nextId++;

            notifications.put(key, notification);
            idMapping.put(notification.id, key);
        }
        notification.info = info;

        // Lipstick is told about both new and updated notifications through the same call.
        LipstickBridge.onNotificationPosted(notification.id);
    }

    /**
     * Remove a notification.
     * 
     * @param key key identifying the notification at its source
     */
    public void removeNotification(Object key) {
        if (notifications.containsKey(key)) {
            ManagedNotification notification = notifications.get(key);
            int id = notification.id;

            // Both maps are cleared together to keep key-to-id and id-to-key consistent.
            notifications.remove(key);
            idMapping.remove(id);

            LipstickBridge.onNotificationRemoved(id);
        }
    }

    /**
     * Throws NullPointerException for an unknown id, because the key lookup returns null and the
     * map entry is then missing.
     */
    public NotificationInfo getNotification(int id) {
        return notifications.get(idMapping.get(id)).info;
    }

    public int[] getNotificationIds() {
        // Order follows HashMap iteration, so callers get no particular ordering.
        int[] data = new int[idMapping.size()];
        int i = 0;
        for (int id : idMapping.keySet()) {
            data[i] = id;
            i++;
        }
        return data;
    }

    public Bitmap getNotificationIcon(int id) {
        NotificationInfo info = getNotification(id);
        if (info == null)
            return null;
        return info.icon;
    }

    /**
     * Simulate a user invocation.
     * 
     * @param id ID of the notification to invoke
     */
    public void invokeNotificationAction(int id) {
        // An unknown id gives a null key, and the equals call below then throws.
        Object key = idMapping.get(id);

        if (key.equals(NOTIFICATIONS_DISABLED_KEY)) {
            openNotificationAccessSettings();
        }
        else {
            ManagedNotification notification = notifications.get(key);
            if (notification != null && notification.info.notification != null
                    && notification.info.notification.contentIntent != null) {
                try {
                    notification.info.notification.contentIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
            }
        }
    }

    /**
     * Open settings screen for enabling notification access.
     */
    public void openNotificationAccessSettings() {
        // Before API 18 notification access comes through the accessibility service, so the
        // accessibility settings are opened instead.
        String action = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                ? "android.settings.ACCESSIBILITY_SETTINGS"
                : "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
        Intent intent = new Intent(action);
        // Needed because the activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LipstickBridge.getContext().startActivity(intent);
    }

    /**
     * Dismiss a notification.  Passes through to the notification source.
     * @param id ID of the notification to dismiss
     */
    public void removeNotification(int id) {
        // The entry is not removed here; removal happens when the source reports the cancellation
        // back through removeNotification(Object).
        Object key = idMapping.get(id);
        if (key == null) return; // Not found.
        // Throws if no service has started yet, since service is still null then.
        service.cancelNotification(key);
    }

    static class ManagedNotification {
        int id;
        NotificationInfo info;
    }
}
