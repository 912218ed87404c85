/*
 * Carries one notification's display content and priority from a source to NotificationManager.
 */
package org.evmenix.lipstick;

import android.app.Notification;
import android.graphics.Bitmap;

class NotificationInfo {
    String summary;
    String body;
    Bitmap icon;
    boolean userRemovable;
    int priority;

    Notification notification;
}
