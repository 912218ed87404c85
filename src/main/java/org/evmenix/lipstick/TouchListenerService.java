/*
 * Places invisible overlay windows along the screen edges and forwards every touch on them to Qt's
 * QtNative.sendTouchEvent, which is found once by reflection. Two tall strips sit at the bottom
 * left and right, and the settings can add full-width strips at the bottom and top. A TaskMonitor
 * polls every 2 seconds and hides the strips while the package installer is the top task. An
 * OrientationReceiver resizes them when the configuration changes. The detectorsVisible flag,
 * shared by all of these paths, keeps views from being added or removed twice.
 */
package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

public class TouchListenerService extends Service {
    private WindowManager windowManager;
    private TouchDetector[] touchDetectors;
    private Handler handler;
    private TaskMonitor taskMonitor;
    private OnTouchListener listener;
    private boolean detectorsVisible;
    private OrientationReceiver orientationReceiver;

    private static Class<?> qtNativeClass;
    private static Method sendTouchEventMethod;
    private static Method getActivityMethod;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Multiplies before dividing so integer division does not round the ratio to zero; for a
     * 1080x1920 screen this gives 1080 * 12 / 540 = 24 pixels.
     */
    private int computeDetectorWidth(Point screenSize) {
        // Make the detector HOME_WIDTH/SCREEN_HEIGHT size of the whole smaller dimension
        final int HOME_WIDTH = 12;
        final int SCREEN_HEIGHT = 540;
        return (Math.min(screenSize.x, screenSize.y) * HOME_WIDTH) / SCREEN_HEIGHT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The reflected members are static, so the lookup runs once per process; after a failure
        // they are null again and the next service retries.
        if (qtNativeClass == null) {
            try {
                qtNativeClass = Class.forName("org.qtproject.qt5.android.QtNative");
                sendTouchEventMethod = qtNativeClass.getDeclaredMethod("sendTouchEvent",
                        new Class[] {MotionEvent.class, Integer.TYPE});
                getActivityMethod = qtNativeClass.getDeclaredMethod("activity");
            } catch (Exception e) {
                qtNativeClass = null;
                e.printStackTrace();
                Log.e("Lipstick", "Unable to reflect QtNative (see above stacktrace).  Swipe gestures won't work.");
                // Returning here leaves windowManager, handler and orientationReceiver null, so
                // onDestroy and both visibility methods do nothing.
                return;
            }
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        listener = new OnTouchListener();

        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int detectorWidth = computeDetectorWidth(screenSize);

        // Slots 0 and 1 are always filled, but slots 2 and 3 stay null when their setting is off,
        // so every loop over the array checks for null.
        touchDetectors = new TouchDetector[4];
        // For a 1920-pixel-tall screen this strip is 1920 * 2 / 3 = 1280 pixels high and is
        // anchored to the bottom edge.
        touchDetectors[0] = createDetector(listener, detectorWidth, screenSize.y * 2 / 3, Gravity.BOTTOM | Gravity.LEFT);
        touchDetectors[1] = createDetector(listener, detectorWidth, screenSize.y * 2 / 3, Gravity.BOTTOM | Gravity.RIGHT);

        // The top and bottom detectors span the screen width instead of its height
        if (LipstickBridge.getBooleanSetting("/desktop/lipstick-jolla-home/events_view")) {
            touchDetectors[2] = createDetector(listener, screenSize.x, detectorWidth, Gravity.BOTTOM);
        }
        if (LipstickBridge.getBooleanSetting("/desktop/lipstick-jolla-home/close_from_top")) {
            touchDetectors[3] = createDetector(listener, screenSize.x, detectorWidth, Gravity.TOP);
        }

        // Must be false before showDetectors, or its guard would skip adding the views.
        detectorsVisible = false;
        showDetectors();

        taskMonitor = new TaskMonitor();
        handler = new Handler();
        // The first check runs 2 seconds after creation; TaskMonitor then reschedules itself.
        handler.postDelayed(taskMonitor, 2000);

        // The constructor registers the receiver, so creating it is enough to start listening.
        orientationReceiver = new OrientationReceiver();
    }

    private TouchDetector createDetector(OnTouchListener listener, int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;
        // TYPE_PHONE draws the strip above application windows, and FLAG_NOT_FOCUSABLE keeps key
        // input going to the window underneath.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = gravity;

        TouchDetector detector = new TouchDetector(this, params);
        detector.setOnTouchListener(listener);
        return detector;
    }

    private void showDetectors() {
        // The flag guard keeps a view from being added while it is already attached, or removed
        // while it is not, since WindowManager rejects both.
        if (windowManager != null && !detectorsVisible) {
            for (int i = 0; i < 4; i++) {
                if (touchDetectors[i] != null) {
                    touchDetectors[i].show();
                }
            }
            detectorsVisible = true;
        }
    }

    private void hideDetectors() {
        if (windowManager != null && detectorsVisible) {
            for (int i = 0; i < 4; i++) {
                if (touchDetectors[i] != null) {
                    touchDetectors[i].hide();
                }
            }
            detectorsVisible = false;
        }
    }

    /**
     * setSize only edits the stored layout params, so visible strips are removed and added again
     * to apply the new size. Hidden strips pick up the size the next time they are shown.
     */
    private void resizeDetectors() {
        boolean wasShown = detectorsVisible;
        hideDetectors();

        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int detectorWidth = computeDetectorWidth(screenSize);

        touchDetectors[0].setSize(detectorWidth, screenSize.y * 2 / 3);
        touchDetectors[1].setSize(detectorWidth, screenSize.y * 2 / 3);
        if (touchDetectors[2] != null)
            touchDetectors[2].setSize(screenSize.x, detectorWidth);
        if (touchDetectors[3] != null)
            touchDetectors[3].setSize(screenSize.x, detectorWidth);

        if (wasShown)
            showDetectors();
    }

    @Override
    public void onDestroy() {
        // Stops the task monitor and the configuration receiver, which would show or resize the
        // detectors of this destroyed service.
        if (handler != null) {
            handler.removeCallbacks(taskMonitor);
        }
        if (orientationReceiver != null) {
            unregisterReceiver(orientationReceiver);
        }
        hideDetectors();
        super.onDestroy();
    }

    /**
     * An empty View whose only job is to receive touches; it keeps its own layout params so show()
     * always adds it with the current size.
     */
    class TouchDetector extends View {
        private WindowManager.LayoutParams params;

        public TouchDetector(Context context, WindowManager.LayoutParams params) {
            super(context);
            this.params = params;
        }

        public void show() {
            windowManager.addView(this, params);
        }

        public void hide() {
            windowManager.removeView(this);
        }

        public void setSize(int width, int height) {
            params.width = width;
            params.height = height;
        }
    }

    class TaskMonitor implements Runnable {
        @Override
        public void run() {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Only the top task is asked for, and its activity's package decides visibility.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            String topPackage = taskInfo.get(0).topActivity.getPackageName();
            boolean isPackageInstallerOnTop = topPackage.equals("com.android.packageinstaller");
            // The two branches only act when the wanted state differs from detectorsVisible, so a
            // steady state causes no window changes.
            if (isPackageInstallerOnTop && detectorsVisible) {
                hideDetectors();
            } else if (!isPackageInstallerOnTop && !detectorsVisible) {
                showDetectors();
            }
            // The monitor reposts itself, so it polls every 2 seconds until the service is destroyed.
            handler.postDelayed(this, 2000);
        }
    }

    class OnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Forward a copy of the touch, in screen coordinates, to Qt.
            try {
                // Builds a single-pointer event at the raw screen position, so Qt gets screen
                // coordinates rather than coordinates inside the small strip.
                MotionEvent screenEvent = MotionEvent.obtain(
                        event.getDownTime(),
                        event.getEventTime(),
                        event.getAction(),
                        event.getRawX(),
                        event.getRawY(),
                        0);
                // The receiver is null because the reflected method is static; the integer
                // argument is passed as 0.
                sendTouchEventMethod.invoke(null,
                        new Object[] {screenEvent, 0});
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false does not consume the event, so the view's own onTouchEvent still
            // runs.
            return false;
        }
    }

    class OrientationReceiver extends BroadcastReceiver {
        OrientationReceiver() {
            // Registering in the constructor ties the receiver to this service; onDestroy
            // unregisters it.
            registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on any configuration change, not only rotation; resizeDetectors rereads the
            // display size each time.
            resizeDetectors();
        }
    }
}
