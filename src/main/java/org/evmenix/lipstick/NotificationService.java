/*
 * Listens to the system's notification stream and mirrors each posted or removed notification into
 * the NotificationManager singleton, keyed by package, tag and id. Binding schedules an
 * InitializeTask one second later on the handler created in onCreate; that task registers this
 * service with NotificationManager and replays the notifications already active. onCreate must run
 * first, since it creates the handler and reflects the Notification extras field from which
 * postNotification reads title and text; if that reflection fails, posted notifications are
 * dropped. Dismissals requested by Lipstick arrive through cancelNotification and are passed back
 * to the system.
 */
package org.evmenix.lipstick;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Listens for notifications and posts them through the NotificationManager class.
 */
public class NotificationService extends NotificationListenerService implements NotificationSource {

    /**
     * Public Notification.extras field, or null when reflection failed; onNotificationPosted
     * checks it so postNotification never reads through null.
     */
    private Field notificationExtrasField;
    /**
     * Created in onCreate, so posted tasks run on the thread that ran onCreate.
     */
    private Handler handler;
    /**
     * Pending startup task, kept so onDestroy can cancel it; the task clears it once it has run.
     */
    private InitializeTask initializer;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();

        try {
            // The notification extras are read through reflection.
            Class<?> notificationClass = Class.forName("android.app.Notification");
            // getField only finds public fields; any failure, missing class or field, lands in the
            // catch below.
            notificationExtrasField = notificationClass.getField("extras");
        }
        catch (Exception e) {
            notificationExtrasField = null;
            e.printStackTrace();
            Log.w("Lipstick",
                    "Unable to reflect Notification (see above stacktrace).  Notifications won't work.");
        }
    }

    @Override
    public void onDestroy() {
        if (initializer != null) {
            // Without this, a task still queued could register a destroyed service with
            // NotificationManager and query its notifications.
            handler.removeCallbacks(initializer);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder result = super.onBind(intent);

        // Each bind creates and schedules a new task; the field holds only the latest one.
        initializer = new InitializeTask();
        handler.postDelayed(initializer, 1000); // 1 second after its bound

        return result;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (notificationExtrasField == null) {
            // An error occurred during init; it does no good to keep trying.
            return;
        }

        postNotification(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // A fresh key built from package, tag and id matches the posted one through equals and
        // hashCode.
        NotificationKey key = new NotificationKey(sbn);
        NotificationManager.instance().removeNotification(key);
    }

    private static String getString(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    private void postNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();

        Bundle extras;
        try {
            // An IllegalAccessException drops only this notification.
            extras = (Bundle) notificationExtrasField.get(notification);
        }
        catch (IllegalAccessException e) {
            Log.w("Lipstick", "Cannot access extras field of notification");
            return;
        }

        NotificationInfo info = new NotificationInfo();
        info.notification = notification;
        // Title and text come from the standard extras keys; a missing key gives null.
        info.summary = getString(extras, "android.title");
        info.body = getString(extras, "android.text");
        // Map the coarse Android priority levels onto lipstick's priority number.
        info.priority = 100 + (50 * notification.priority);
        // Only notifications carrying FLAG_AUTO_CANCEL are offered to the user as removable.
        info.userRemovable = ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        if (notification.largeIcon != null) {
            info.icon = notification.largeIcon;
        }
        else {
            // Without a large icon, at least try to use the icon the developer specified.
            try {
                Resources appResources =
                        getPackageManager().getResourcesForApplication(sbn.getPackageName());
                // notification.icon is a resource id inside the posting app, so it must be decoded
                // with that app's Resources.
                info.icon = BitmapFactory.decodeResource(appResources, notification.icon);
            }
            catch (PackageManager.NameNotFoundException e) {
                info.icon = null;
            }
        }

        NotificationKey key = new NotificationKey(sbn);
        // Posting an existing key updates that entry and keeps its Lipstick id.
        NotificationManager.instance().postNotification(key, info);
    }

    @Override
    public void cancelNotification(Object key) {
        // Keys from other sources, such as the Integer keys of the legacy service, are ignored.
        if (!(key instanceof NotificationKey)) return; // Wrong type.
        NotificationKey nk = (NotificationKey) key;
        // Resolves to the inherited listener method with package, tag and id; the Lipstick entry
        // is removed when onNotificationRemoved fires.
        cancelNotification(nk.pkg, nk.tag, nk.id);
    }

    class InitializeTask implements Runnable {
        @Override
        public void run() {
            // Service has been setup at this point.
            NotificationManager.instance().serviceStarted(NotificationService.this);
            for (StatusBarNotification sbn : getActiveNotifications()) {
                // Replays through onNotificationPosted so the extras-field check still applies.
                onNotificationPosted(sbn);
            }
            // Cleared so onDestroy has nothing left to cancel.
            initializer = null;
        }
    }

    static class NotificationKey {
        public final String pkg;
        public final String tag;
        public final int id;

        public NotificationKey(String pkg, String tag, int id) {
            this.pkg = pkg;
            this.tag = tag;
            this.id = id;
        }

        public NotificationKey(StatusBarNotification sbn) {
            this.pkg = sbn.getPackageName();
            this.tag = sbn.getTag();
            this.id = sbn.getId();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NotificationKey)) return false;
            NotificationKey other = (NotificationKey) o;

            // 'tag' may be null in StatusBarNotifications.
            return (this.tag == null ? (other.tag == null) : this.tag.equals(other.tag))
                    && this.id == other.id && this.pkg.equals(other.pkg);
        }

        @Override
        public int hashCode() {
            // Equal keys share pkg, id and tag, so they hash alike; a null tag is simply not mixed
            // in, e.g. pkg hash h and id 3 give h ^ 3.
            int hashcode = pkg.hashCode() ^ id;
            if (this.tag != null) {
                hashcode = hashcode ^ tag.hashCode();
            }
            return hashcode;
        }
    }
}
