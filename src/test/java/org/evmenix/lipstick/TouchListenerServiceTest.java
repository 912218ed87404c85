/*
 * Tests for TouchListenerService, run under Robolectric, that check the edge detector windows it
 * adds over the launcher. Each test starts the launcher with another package on top, builds the
 * service from the intent the launcher started, then reads the layout params of the TouchDetector
 * windows the launcher reports. Optional detectors are turned on through Java system properties,
 * which are cleared after each test. Detector thickness is the shorter screen side times 12/540,
 * and the side detectors cover the lower two thirds of the screen height.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;

/** Job 26: edge swipe detectors. */
@RunWith(RobolectricTestRunner.class)
public class TouchListenerServiceTest {
    private static final String EVENTS_VIEW = "/desktop/lipstick-jolla-home/events_view";
    private static final String CLOSE_FROM_TOP = "/desktop/lipstick-jolla-home/close_from_top";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * System properties are process-wide, so clearing them after each test stops one test's
     * settings from adding detectors in the next.
     */
    @After
    public void clearSettings() {
        System.clearProperty(EVENTS_VIEW);
        System.clearProperty(CLOSE_FROM_TOP);
    }

    /** Starts the launcher and the service it asks for, with another package on top. */
    private ServiceController<TouchListenerService> start() {
        Launcher.setTasks("com.example.other");
        Launcher.start();
        // The service is built from the intent the launcher actually queued, so it receives what
        // the launcher sent rather than a fresh intent.
        Intent service = shadowOf(application).getNextStartedService();
        return Robolectric.buildService(TouchListenerService.class, service).create().startCommand(0, 1);
    }

    private List<WindowManager.LayoutParams> detectors() {
        List<WindowManager.LayoutParams> params = new ArrayList<WindowManager.LayoutParams>();
        for (View view : Launcher.windows(TouchListenerService.TouchDetector.class)) {
            params.add((WindowManager.LayoutParams) view.getLayoutParams());
        }
        return params;
    }

    private static Point screen() {
        Point size = new Point();
        ShadowDisplay.getDefaultDisplay().getSize(size);
        return size;
    }

    private static void assertDetector(WindowManager.LayoutParams params, int width, int height, int gravity) {
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(gravity, params.gravity);
    }

    @Test
    public void sideDetectorsForwardTouchesInScreenCoordinates() {
        start();
        Point screen = screen();
        // Integer arithmetic truncates: on a 480x800 screen this gives 480 * 12 / 540 = 5760 / 540
        // = 10 pixels.
        int width = Math.min(screen.x, screen.y) * 12 / 540;
        List<WindowManager.LayoutParams> detectors = detectors();
        assertEquals(2, detectors.size());
        assertDetector(detectors.get(0), width, screen.y * 2 / 3, Gravity.BOTTOM | Gravity.LEFT);
        assertDetector(detectors.get(1), width, screen.y * 2 / 3, Gravity.BOTTOM | Gravity.RIGHT);

        // A touch at (3, 40) inside the left detector, which lies at (0, 200) on the screen.
        View left = Launcher.windows(TouchListenerService.TouchDetector.class).get(0);
        // Arguments are down time 10, event time 20, x 3, y 240 and no meta state; the offset then
        // moves y to 40, the value the left detector's view sees locally.
        MotionEvent touch = MotionEvent.obtain(10, 20, MotionEvent.ACTION_DOWN, 3, 240, 0);
        touch.offsetLocation(0, -200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The forwarded touch can only be observed as the line QtNative.sendTouchEvent prints, so
        // standard output is captured; the finally block restores it even if dispatch throws.
        System.setOut(new PrintStream(out, true));
        try {
            left.dispatchTouchEvent(touch);
        } finally {
            System.setOut(stdout);
        }
        // Action 0 is ACTION_DOWN, and y=240 rather than 40 shows the detector adds its 200 pixel
        // window offset back before forwarding.
        assertEquals("[qt] touch 0 action=0 x=3.0 y=240.0", out.toString().trim());
    }

    @Test
    public void topAndBottomDetectorsComeWithTheirSettings() {
        System.setProperty(EVENTS_VIEW, "true");
        System.setProperty(CLOSE_FROM_TOP, "true");
        start();
        // With both settings true, the two extra detectors come after the side pair: a full-width
        // bar at the bottom, then one at the top.
        int height = Math.min(screen().x, screen().y) * 12 / 540;
        List<WindowManager.LayoutParams> detectors = detectors();
        assertEquals(4, detectors.size());
        assertDetector(detectors.get(2), screen().x, height, Gravity.BOTTOM);
        assertDetector(detectors.get(3), screen().x, height, Gravity.TOP);
    }

    @Test
    public void detectorsHideWhileThePackageInstallerIsOnTop() {
        start();
        Launcher.setTasks("com.android.packageinstaller");
        // Advancing the main looper's clock by two seconds lets delayed work posted there run
        // before the windows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, detectors().size());

        Launcher.setTasks("com.example.other");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, detectors().size());
    }

    @Test
    public void destroyedServiceShowsNoDetectorsAgain() {
        ServiceController<TouchListenerService> service = start();
        service.destroy();
        // Two idle seconds let any pending delayed work run, so a re-add scheduled before destroy
        // would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, detectors().size());
    }

    @Test
    public void configurationChangeResizesTheDetectors() {
        start();
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setWidth(800);
        shadowOf(display).setHeight(600);
        Launcher.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));

        List<WindowManager.LayoutParams> detectors = detectors();
        assertEquals(2, detectors.size());
        // On 800x600 the shorter side is 600, so the width is 7200 / 540 = 13 and the height is
        // 600 * 2 / 3 = 400.
        assertDetector(detectors.get(0), 600 * 12 / 540, 600 * 2 / 3, Gravity.BOTTOM | Gravity.LEFT);
        // The right detector must get the same recomputed 400 pixel height as the left one.
        assertEquals(400, detectors.get(1).height);
    }
}
