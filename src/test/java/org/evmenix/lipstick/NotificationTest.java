/*
 * Checks how notifications reach the bridge, either from NotificationService as a notification
 * listener or from NotificationServiceLegacy through accessibility events. It also checks how the
 * native side reads, invokes and dismisses them through LipstickBridge. Both tests begin with the
 * placeholder that Launcher.start leaves under id 1. New notifications get increasing ids, and a
 * repost with the same tag keeps its id.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.Arrays;

import org.evmenix.lipstick.shadows.ShadowLipstickNativeMethods;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** Jobs 18 and 19: notifications reach the native side, which reads, invokes and dismisses them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Each notification gets a title, a body of "body of " plus the title, and a content intent
     * whose action ends with the tag. Package and id 7 are shared, so only the tag tells two of
     * them apart. largeIcon is set on the field, so passing null leaves the notification without
     * one.
     */
    private StatusBarNotification posted(String tag, String title, Bitmap largeIcon) {
        Notification notification = new Notification.Builder(application, "channel")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText("body of " + title)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(application, 0,
                        new Intent("com.example.OPEN_" + tag), PendingIntent.FLAG_IMMUTABLE))
                .build();
        notification.largeIcon = largeIcon;
        return new StatusBarNotification("com.example.app", "com.example.app", 7, tag, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, 0);
    }

    @Test
    public void listenerServiceForwardsNotifications() {
        Launcher.start();
        // While no listener is bound, invoking the placeholder opens the notification listener
        // settings.
        LipstickBridge.invokeNotificationAction(1);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(application).getNextStartedActivity().getAction());

        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = controller.get();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ShadowNotificationListenerService shadow = Shadow.extract(service);
        // The active notification is added before bind, so it is already there when the listener
        // connects; a second of looper time lets that handling finish.
        shadow.addActiveNotification(posted("a", "Active", icon));
        controller.bind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The placeholder is removed and the active notification gets id 2, so ids are not reused
        // and the first real notification is 2, not 1.
        assertTrue(ShadowLipstickNativeMethods.received().containsAll(
                Arrays.asList("notification removed 1", "notification posted 2")));
        assertArrayEquals(new int[] { 2 }, LipstickBridge.getNotificationIds());
        NotificationInfo info = LipstickBridge.getNotification(2);
        assertEquals("Active", info.summary);
        assertEquals("body of Active", info.body);
        // The icon is the very bitmap object set as the notification's largeIcon.
        assertSame(icon, LipstickBridge.getNotificationIcon(2));

        // A repost keeps its id; another tag is another notification.
        service.onNotificationPosted(posted("a", "Updated", null));
        assertEquals("Updated", LipstickBridge.getNotification(2).summary);
        service.onNotificationPosted(posted("b", "Second", null));
        assertEquals("notification posted 3", Launcher.lastEvent());

        // Invoking id 3 fires its content intent, which starts an activity with the action ending
        // in OPEN_b.
        LipstickBridge.invokeNotificationAction(3);
        assertEquals("com.example.OPEN_b", shadowOf(application).getNextStartedActivity().getAction());

        // Dismissing goes through the source, which reports the removal back.
        LipstickBridge.removeNotification(3);
        assertEquals(2, LipstickBridge.getNotificationIds().length);
        service.onNotificationRemoved(posted("b", "Second", null));
        assertEquals("notification removed 3", Launcher.lastEvent());
        assertArrayEquals(new int[] { 2 }, LipstickBridge.getNotificationIds());
    }

    @Test
    public void legacyServicePostsNotificationEvents() {
        Launcher.start();
        NotificationServiceLegacy service = Robolectric.buildService(NotificationServiceLegacy.class).create().get();
        // An event of another type, here a view click, is ignored, and the placeholder stays
        // alone.
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        other.getText().add("Clicked");
        service.onAccessibilityEvent(other);
        assertArrayEquals(new int[] { 1 }, LipstickBridge.getNotificationIds());

        // A notification-state event with text and a Notification as parcelable data is posted as
        // id 2. Its summary is the first text line, not the content title, and with no large icon
        // there is no icon.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.app");
        event.getText().add("First line");
        event.getText().add("Second line");
        event.setParcelableData(posted("a", "Legacy", null).getNotification());
        service.onAccessibilityEvent(event);
        assertEquals("notification posted 2", Launcher.lastEvent());
        assertEquals("First line", LipstickBridge.getNotification(2).summary);
        assertNull(LipstickBridge.getNotificationIcon(2));

        // Cancelling with 1 removes the notification the bridge holds as 2 and leaves only the
        // placeholder.
        service.cancelNotification(Integer.valueOf(1));
        assertEquals("notification removed 2", Launcher.lastEvent());
        assertArrayEquals(new int[] { 1 }, LipstickBridge.getNotificationIds());
    }
}
