/*
 * Stand-in for Qt's QtActivity. In the real program it loads the native Qt libraries and hosts the
 * Qt home screen; that native side is not part of this repository, so here it is a plain Activity
 * that LauncherActivity can extend.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
