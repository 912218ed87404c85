/*
 * Feeds notifications to NotificationManager on older Android versions by listening for
 * accessibility notification-state events. onServiceConnected registers for those events and calls
 * serviceStarted only below Jelly Bean MR2. Each event carrying text and a Notification parcel
 * becomes a NotificationInfo posted under a fresh Integer key from nextKey, so a notification sent
 * again appears as a new entry. cancelNotification removes entries only from NotificationManager.
 */
package org.evmenix.lipstick;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * A service for handling notifications in Android <= 4.2.
 * 
 */
public class NotificationServiceLegacy extends AccessibilityService
        implements NotificationSource {

    /**
     * Key counter: starts at 1 and grows by one per posted event.
     */
    private int nextKey = 1;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) return;

        List<CharSequence> text = event.getText();
        // Events without text are skipped, since the summary is taken from the first text entry.
        if (text.isEmpty()) return;
                
        // A null parcel means no Notification is attached, so nothing can be posted.
        Notification rawNotification = (Notification)event.getParcelableData();
        if (rawNotification == null) return;

        NotificationInfo oldStyleNotification = new NotificationInfo();
        oldStyleNotification.notification = rawNotification;

        //First line contains title
        oldStyleNotification.summary = text.get(0).toString();

        // Map the priority (-2 to 2) onto lipstick's priority (0 to 200).
        oldStyleNotification.priority = 100 + (50 * rawNotification.priority);
        oldStyleNotification.userRemovable = true; //No way to tell, so assume true.

        oldStyleNotification.icon = rawNotification.largeIcon;
        if (oldStyleNotification.icon == null) {
            // Without a large icon, at least try to use the icon the developer specified.
            try {
                Resources appResources = getPackageManager()
                        .getResourcesForApplication(event.getPackageName().toString());
                // The small icon is a resource id of the posting app, so it is decoded against
                // that app's Resources.
                oldStyleNotification.icon = BitmapFactory.decodeResource(appResources, rawNotification.icon);
            }
            catch (PackageManager.NameNotFoundException e) {
                oldStyleNotification.icon = null;
            }
        }

        // A new key per event means repeated events never update an earlier entry.
        Integer key = Integer.valueOf(nextKey++);
        NotificationManager.instance().postNotification(key, oldStyleNotification);
    }


    @Override
    public void onInterrupt() {}

    @Override
    public void onServiceConnected() {
        // From MR2 on nothing is registered here, so this service never becomes the source.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
            // Minimum gap in ms between delivered events of the same type.
            info.notificationTimeout = 100;
    
            setServiceInfo(info);
            
            NotificationManager.instance().serviceStarted(this);
        }
    }

    @Override
    public void cancelNotification(Object key) {
        // NotificationManager's removeNotification(Object) overload matches the posted key and
        // drops the entry locally.
        if (!(key instanceof Integer)) return; // Wrong type.
        // With the key typed as Object, the Object overload is chosen; the int overload would
        // route back to the source's cancelNotification.
        NotificationManager.instance().removeNotification(key);
    }
}
