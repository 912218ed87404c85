package org.qtproject.qt5.android.bindings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.evmenix.lipstick.LipstickBridge;

public class LauncherActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    private int viewFlags;

    // The system UI flags are looked up by reflection, so the class still
    // loads where they are not available.
    public LauncherActivity()
    {
        super();

        viewFlags = 0;

        // The immersive system UI flags are only present from API level 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Field f = View.class.getDeclaredField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
                // The target fields are static, so getInt takes null as its instance.
                viewFlags |= f.getInt(null);
                f = View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
                viewFlags |= f.getInt(null);
                f = View.class.getDeclaredField("SYSTEM_UI_FLAG_FULLSCREEN");
                viewFlags |= f.getInt(null);
                f = View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
                viewFlags |= f.getInt(null);
                // SYSTEM_UI_FLAG_IMMERSIVE_STICKY keeps the system bars hidden after they are revealed.
                f = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
                viewFlags |= f.getInt(null);
            } catch (Exception e) {
                // The flags are ORed in one at a time, so any flags found before a failed lookup
                // stay set.
                Log.w("Qt", "Unable to reflect system UI flags.  Immersive mode won't work.");
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Apply the immersive flags to the decor view before the Qt setup runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(viewFlags);
        }

        super.onCreate(savedInstanceState);

        LipstickBridge.setContext(getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        // Killing the process after the superclass teardown ends the Qt runtime along with the
        // activity.
        super.onDestroy();

        // Kill the whole process together with the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LipstickBridge.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LipstickBridge.onResume();
    }

    // The back key is swallowed, and intents with the home category are
    // reported to lipstick as home presses.

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            LipstickBridge.onHomePressed();
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Both the down and up events for back are consumed, and onBackPressed is empty, so the
        // default back behaviour never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onAttachedToWindow()
    {
        Window window = getWindow();

        // Let the window dismiss the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        LipstickBridge.setWindow(window);

        super.onAttachedToWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // The flags are applied again whenever focus returns, because the system can clear them
        // while the window is unfocused.
        if (focused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(viewFlags);
            }
        }
        super.onWindowFocusChanged(focused);
    }
}
