package org.evmenix.lipstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs that the native side runs through LipstickBridge's static methods. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void setWallpaperSetsTheBitmap() throws InterruptedException {
        Launcher.start();
        Bitmap wallpaper = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.RED);
        LipstickBridge.setWallpaper(wallpaper);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("WallpaperThread")) {
                thread.join();
            }
        }
        Bitmap set = shadowOf(WallpaperManager.getInstance(application)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(wallpaper.sameAs(set));
    }
}
