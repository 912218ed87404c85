/*
 * Exercises LipstickBridge's static entry points under Robolectric. Each test calls Launcher.start
 * first, so the bridge's statics are those of a new process and LauncherActivity is running. It
 * then sets up Android state through shadows, such as installed packages, running tasks, settings,
 * audio streams and the main looper, and checks what the bridge returns or changes. What the
 * bridge hands to the native side is read back with Launcher.lastEvent, and delayed work is driven
 * by idling or advancing the main looper. The helpers install fake packages and turn running-app
 * results into strings that can be compared.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that the native side runs through LipstickBridge's static methods. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit creates a new empty folder before each test and deletes it afterwards;
     * debugDumpsAreSavedUnderDownload points external storage at it so the saved dump lands
     * somewhere disposable.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once per test, since JUnit creates a new BridgeTest for each test method.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Looked up on each call; wrapped with shadowOf, it gives the Robolectric package manager that
     * install and the tests write into.
     */
    private PackageManager packageManager() {
        return application.getPackageManager();
    }

    /** Installs a package; a launchable one gets a launcher activity. */
    private void install(String packageName, String label, String versionName, boolean launchable) {
        // The versionName goes straight into PackageInfo, so passing null makes a package with no
        // version, which getInstalledApps leaves out. The label is stored as nonLocalizedLabel,
        // and getAppTitle returns it in the first test.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(packageManager()).installPackage(info);
        if (launchable) {
            // The launcher component is always packageName + ".Main", the same name
            // Launcher.setTasks gives each task's activity. A test can therefore reach the
            // installed activity again by that name, as
            // runningAppsListHiddenTasksAndLeaveClosedAppsOut does to set its flags.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(packageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only a MAIN action with the LAUNCHER category is registered, and this filter is what
            // makes a package count as launchable.
            shadowOf(packageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Joins each package name with its category when one is set. For example, a hidden task gives
     * "com.example.hidden:hidden", and a task with a null category gives only its package name;
     * the array keeps the order of the bridge's result.
     */
    private static String[] packageNames(RunningAppInfo[] apps) {
        String[] names = new String[apps.length];
        for (int i = 0; i < apps.length; i++) {
            names[i] = apps[i].packageName + (apps[i].category == null ? "" : ":" + apps[i].category);
        }
        return names;
    }

    @Test
    public void installedAppsAreTheLaunchableOnesWithAVersion() {
        Launcher.start();
        install("com.example.app", "Example", "1.0", true);
        install("com.example.service", "Service", "1.0", false);
        install("com.example.unversioned", "Unversioned", null, true);
        // A plain bitmap icon is registered so getAppIcon can be compared with it pixel for pixel
        // through sameAs.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(packageManager()).setApplicationIcon("com.example.app", new BitmapDrawable(application.getResources(), icon));

        List<String> labels = new ArrayList<String>();
        for (InstalledAppInfo app : LipstickBridge.getInstalledApps()) {
            labels.add(app.packageName + "=" + app.appLabel);
        }
        // Of the three packages, only the one that is both launchable and has a version shows up;
        // the non-launchable service and the launchable package without a versionName are both
        // left out.
        assertTrue(labels.toString(), labels.contains("com.example.app=Example"));
        assertFalse(labels.toString(), labels.toString().contains("com.example.service"));
        assertFalse(labels.toString(), labels.toString().contains("com.example.unversioned"));
        assertEquals("Example", LipstickBridge.getAppTitle("com.example.app"));
        // An unknown package yields null rather than an exception, for the title and for the icon
        // alike.
        assertNull(LipstickBridge.getAppTitle("com.example.missing"));
        assertTrue(icon.sameAs(LipstickBridge.getAppIcon("com.example.app")));
        assertNull(LipstickBridge.getAppIcon("com.example.missing"));

        // An icon that is no bitmap, as adaptive and vector icons are, is drawn into one.
        GradientDrawable shape = new GradientDrawable();
        // The GradientDrawable holds no bitmap, but this size becomes its intrinsic size, and the
        // drawn bitmap checked below comes out 16 by 12 from it.
        shape.setSize(16, 12);
        shadowOf(packageManager()).setApplicationIcon("com.example.app", shape);
        Bitmap drawn = LipstickBridge.getAppIcon("com.example.app");
        assertEquals(16, drawn.getWidth());
        assertEquals(12, drawn.getHeight());
    }

    @Test
    public void resolveAndLaunchTakeAnAppOutOfTheClosedSet() {
        Launcher.start();
        install("com.example.app", "Example", "1.0", true);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.app";
        viewer.activityInfo.name = "com.example.app.Viewer";
        viewer.match = IntentFilter.MATCH_CATEGORY_TYPE;
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.parse("content://example/1"), "image/png");
        // The resolve info is tied to this exact intent (action, data and type), so resolveIntent
        // must build the same intent from its three string arguments to find it. An action that
        // nothing answers, with empty data and type, returns null.
        shadowOf(packageManager()).addResolveInfoForIntent(view, viewer);
        assertEquals("com.example.app", LipstickBridge.resolveIntent(Intent.ACTION_VIEW, "content://example/1", "image/png"));
        assertNull(LipstickBridge.resolveIntent("com.example.NOTHING", "", ""));

        // The app becomes running task 1. closeApp then makes getRunningApps leave it out even
        // though the task list still holds it, and launching it starts its activity and brings the
        // count back to one.
        Launcher.setTasks("com.example.app");
        LipstickBridge.closeApp("com.example.app");
        assertEquals(0, LipstickBridge.getRunningApps().length);
        LipstickBridge.launchApplication("com.example.app");
        assertEquals("com.example.app", shadowOf(application).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, LipstickBridge.getRunningApps().length);

        // The same resolve info now answers a bare MAIN intent, so launchIntent with an empty data
        // string resolves to com.example.app. The started intent carries FLAG_ACTIVITY_NEW_TASK,
        // and launching again undoes the earlier closeApp.
        Intent main = new Intent(Intent.ACTION_MAIN);
        shadowOf(packageManager()).addResolveInfoForIntent(main, viewer);
        LipstickBridge.closeApp("com.example.app");
        LipstickBridge.launchIntent(Intent.ACTION_MAIN, "");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, LipstickBridge.getRunningApps().length);
    }

    @Test
    public void runningAppsListHiddenTasksAndLeaveClosedAppsOut() {
        Launcher.start();
        install("com.example.hidden", "Hidden", "1.0", true);
        // addActivityIfNotPresent hands back the Main activity that install already added, so
        // setting FLAG_EXCLUDE_FROM_RECENTS here marks the installed launcher activity; that flag
        // goes with the hidden category checked below.
        shadowOf(packageManager()).addActivityIfNotPresent(new ComponentName("com.example.hidden", "com.example.hidden.Main"))
                .flags |= ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS;
        // Task ids follow the order given: com.example.app is 1, this package 2,
        // com.example.hidden 3 and com.example.closed 4.
        Launcher.setTasks("com.example.app", application.getPackageName(), "com.example.hidden", "com.example.closed");
        // closeApp asks ActivityManager to kill the package's background processes, and the shadow
        // records that package as the last background package.
        LipstickBridge.closeApp("com.example.closed");
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.closed", shadowOf(am).getBackgroundPackage());

        // The closed app is dropped, the others keep task order, and the launcher's own package is
        // listed with no category.
        assertArrayEquals(new String[] { "com.example.app", application.getPackageName(), "com.example.hidden:hidden" },
                packageNames(LipstickBridge.getRunningApps()));
        // The topmost task is the first in the list, id 1, and the launcher's own task is id 2
        // because its package was given second.
        assertEquals(1, LipstickBridge.getTopmostTaskId());
        assertEquals(2, LipstickBridge.getOwnTaskId());
    }

    /**
     * Robolectric reports Duration.ZERO when the main looper has nothing queued, so any other
     * value means a delayed task, here the activation check, is still waiting.
     */
    private static boolean activationPending() {
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
    }

    @Test
    public void activateAppRetriesWhileTheLauncherStaysOnTop() {
        Launcher.start();
        Launcher.setTasks(application.getPackageName(), "com.example.app");
        // Idling first runs whatever start posted, so afterwards the only queued work is what
        // activateApp schedules.
        shadowOf(Looper.getMainLooper()).idle();
        // Task 2 is the app while the launcher's task 1 stays on top, so each check schedules
        // another one interval later. After MAX_RETRIES such intervals a check is still queued,
        // and one more interval leaves nothing queued.
        LipstickBridge.activateApp(2);
        for (int i = 0; i < ActivationManager.MAX_RETRIES; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivationManager.CHECK_INTERVAL));
            assertTrue("retry " + i, activationPending());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivationManager.CHECK_INTERVAL));
        assertFalse(activationPending());

        // Once another task is on top, the check stops.
        Launcher.start();
        Launcher.setTasks("com.example.app", application.getPackageName());
        LipstickBridge.activateApp(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivationManager.CHECK_INTERVAL));
        assertFalse(activationPending());
    }

    @Test
    public void thumbnailParcelReachesTheNativeSide() throws Exception {
        Launcher.start();
        ThumbnailReceiver receiver = new ThumbnailReceiver();
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The parcel is laid out the way the receiver reads it: interface token, task id 5, a 1
        // before the bitmap, the bitmap, then a trailing 0. setDataPosition(0) rewinds it so
        // reading starts at the token.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("android.app.IThumbnailReceiver");
        data.writeInt(5);
        data.writeInt(1);
        thumbnail.writeToParcel(data, 0);
        data.writeInt(0);
        data.setDataPosition(0);
        assertTrue(receiver.transact(ThumbnailReceiver.NEW_THUMBNAIL_TRANSACTION, data, null, 0));
        // The receiver passes the task id and the bitmap's 40 by 30 size on to the native side.
        assertEquals("thumbnail task 5 40x30", Launcher.lastEvent());

        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION is answered with the interface descriptor, so the reply holds the
        // same name the data's token used.
        assertTrue(receiver.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals("android.app.IThumbnailReceiver", reply.readString());
    }

    @Test
    public void timeFormat() {
        Launcher.start();
        // The setting value comes back unchanged, "24" or "12".
        Settings.System.putString(application.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("24", LipstickBridge.getTimeFormat());
        Settings.System.putString(application.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("12", LipstickBridge.getTimeFormat());
    }

    @Test
    public void volumeFollowsMusicElseRing() {
        Launcher.start();
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Ring and music get different values so the result shows which stream was read. With no
        // music playing it is the ring stream's 3 and its maximum; once music is active it is the
        // music stream's 9 and its maximum.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        assertEquals(3, LipstickBridge.getVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), LipstickBridge.getMaxVolume());
        shadowOf(audio).setIsMusicActive(true);
        assertEquals(9, LipstickBridge.getVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), LipstickBridge.getMaxVolume());
    }

    @Test
    public void pulldownFeedbackVibratesAndPlaysItsSound() {
        Launcher.start();
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // The bridge's private static soundPool is read by reflection after start. Its shadow's
        // playedSounds list is held once and checked after each call, so later plays show up in
        // the same list.
        ShadowSoundPool sounds = Shadow.extract(ReflectionHelpers.getStaticField(LipstickBridge.class, "soundPool"));
        List<?> played = ReflectionHelpers.getField(sounds, "playedSounds");
        ShadowVibrator vibrator = Shadow.extract(application.getSystemService(Context.VIBRATOR_SERVICE));

        // The name "other" plays nothing and leaves the vibrator untouched.
        LipstickBridge.playNgf("other");
        assertTrue(played.isEmpty());
        assertNull(vibrator.getPattern());

        LipstickBridge.playNgf("pulldown_lock");
        // The pattern is six pairs of 6 and 14 milliseconds.
        assertArrayEquals(new long[] { 6, 14, 6, 14, 6, 14, 6, 14, 6, 14, 6, 14 }, vibrator.getPattern());
        assertEquals(1, played.size());
        // The expected volume is the ring stream's maximum divided by 4 in integers, then halved
        // as a float. Were the maximum 7, that is 7 / 4 = 1 and then 0.5f, compared exactly with a
        // delta of 0.
        float volume = (float) (audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 4) / 2;
        assertEquals(volume, ((ShadowSoundPool.Playback) played.get(0)).leftVolume, 0f);
    }

    @Test
    public void silentModeIsVibrate() {
        Launcher.start();
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Silent here means the vibrate ringer mode, not RINGER_MODE_SILENT. getSilent is true in
        // that mode and false in the normal one.
        LipstickBridge.setSilent(true);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(LipstickBridge.getSilent());
        LipstickBridge.setSilent(false);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(LipstickBridge.getSilent());
    }

    @Test
    public void toolbarStaysWithoutAHardwareBackKey() {
        // The window is taken from the activity that start brought up. Idling runs anything the
        // request posted, and afterwards FLAG_FORCE_NOT_FULLSCREEN is still clear.
        Window window = Launcher.start().get().getWindow();
        LipstickBridge.setSystemToolbarVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Test
    public void flightMode() {
        Launcher.start();
        // Off by default; storing 1 under AIRPLANE_MODE_ON turns it on.
        assertFalse(LipstickBridge.isFlightModeEnabled());
        Settings.System.putInt(application.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(LipstickBridge.isFlightModeEnabled());
    }

    @Test
    public void peekOverlayIsShownByAlphaAndDrawsTheLastSnapshot() {
        Launcher.start();
        // An alpha of 0.5 adds one PeekOverlay window once the posted work runs, and the view
        // takes that alpha.
        LipstickBridge.setPeekOverlayAlpha(0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Launcher.windows(PeekOverlay.class).size());
        assertEquals(0.5f, Launcher.windows(PeekOverlay.class).get(0).getAlpha(), 0f);

        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Each new snapshot recycles the bitmap it replaces, so a caller must not use a bitmap
        // after passing a newer one.
        LipstickBridge.updatePeekOverlaySnapshot(first);
        LipstickBridge.updatePeekOverlaySnapshot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(first.isRecycled());

        // Hiding with the second argument true is not immediate: a second of looper time lets it
        // finish and the window is removed. Showing with false then adds the window at full alpha
        // after an idle, and an alpha of 0 removes it again.
        LipstickBridge.setPeekOverlayVisibility(false, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, Launcher.windows(PeekOverlay.class).size());
        LipstickBridge.setPeekOverlayVisibility(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, Launcher.windows(PeekOverlay.class).get(0).getAlpha(), 0f);
        LipstickBridge.setPeekOverlayAlpha(0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Launcher.windows(PeekOverlay.class).size());
    }

    @Test
    public void transitionDelayFromTheAnimationScale() {
        Launcher.start();
        // With no scale stored the delay is 1000 ms, and 0.5 gives 500, so it follows 1000 times
        // the scale. 0.1 would give 100 but yields 200, so at that scale the result is raised
        // above the plain product.
        assertEquals(1000, LipstickBridge.getTransitionDelay());
        Settings.System.putFloat(application.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 0.5f);
        assertEquals(500, LipstickBridge.getTransitionDelay());
        Settings.System.putFloat(application.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 0.1f);
        assertEquals(200, LipstickBridge.getTransitionDelay());
    }

    @Test
    public void setWallpaperSetsTheBitmap() throws InterruptedException {
        Launcher.start();
        Bitmap wallpaper = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.RED);
        // The bitmap is set on a thread named WallpaperThread, so the test joins any such thread
        // before reading the system wallpaper back. A thread that has already finished is no
        // longer listed and needs no join.
        LipstickBridge.setWallpaper(wallpaper);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("WallpaperThread")) {
                thread.join();
            }
        }
        Bitmap set = shadowOf(WallpaperManager.getInstance(application)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(wallpaper.sameAs(set));
    }

    @Test
    public void debugDumpsAreSavedUnderDownload() throws Exception {
        Launcher.start();
        String dump = LipstickBridge.createDebugDump();
        // The dump lists installed packages with this launcher's own first after the header, and
        // shows its launch intent.
        assertTrue(dump, dump.contains("--- Installed packages ---\npackage " + application.getPackageName()));
        assertTrue(dump, dump.contains("\n  launch intent\n    package " + application.getPackageName()));
        String intentDump = LipstickBridge.createIntentDebugDump(Intent.ACTION_MAIN, "", "");
        // The intent dump begins with the resolveActivity result even for empty data and type.
        assertTrue(intentDump, intentDump.startsWith("  resolveActivity result\n"));

        // Both storage roots point at the temporary folder, so the returned relative path resolves
        // inside it. That path is Download/LipstickDebug_, then digits, underscores, dots or
        // dashes, then .txt, and the file holds the text as UTF-8.
        File storage = folder.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        String path = LipstickBridge.saveDebugDump("dump text");
        assertTrue(path, path.matches("Download/LipstickDebug_[0-9_.-]+\\.txt"));
        assertEquals("dump text", new String(Files.readAllBytes(new File(storage, path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void stringResourceByName() {
        Launcher.start();
        // A known name returns the resource's text, and an unknown name comes back as the name
        // itself instead of null.
        assertEquals(application.getString(com.valnolor.launcher.R.string.app_name), LipstickBridge.getStringResource("app_name"));
        assertEquals("no_such_string", LipstickBridge.getStringResource("no_such_string"));
    }
}
