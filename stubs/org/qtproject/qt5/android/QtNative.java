/*
 * Stand-in for Qt's QtNative, the Java half of the Qt runtime, which in the real program hands
 * touches to the native Qt home screen. That side is not part of this repository: here a touch
 * that reaches it is printed, and activity() answers the running QtActivity.
 */
package org.qtproject.qt5.android;

import android.app.Activity;
import android.view.MotionEvent;

public class QtNative
{
    private static Activity activity;

    public static Activity activity()
    {
        return activity;
    }

    public static void setActivity(Activity qtActivity)
    {
        activity = qtActivity;
    }

    public static void sendTouchEvent(MotionEvent event, int id)
    {
        System.out.println("[qt] touch " + id + " action=" + event.getAction()
                + " x=" + event.getX() + " y=" + event.getY());
    }
}
