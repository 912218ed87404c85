/*
 * Stand-in for Qt's QtActivity. In the real program it loads the native Qt libraries and hosts the
 * Qt home screen; that native side is not part of this repository, so here it is a plain Activity
 * that LauncherActivity can extend, and that tells QtNative it is running.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
