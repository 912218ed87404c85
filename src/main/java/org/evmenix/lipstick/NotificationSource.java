package org.evmenix.lipstick;

import android.content.Context;

/**
 * Each source chooses its own key type; cancelNotification must accept the same key objects it
 * passed to postNotification.
 */
interface NotificationSource {
    /**
     * Cancels a notification.
     * 
     * @param key the key the notification was posted with.
     */
    void cancelNotification(Object key);

    Context getContext();
}
