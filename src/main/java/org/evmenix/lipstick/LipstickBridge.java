/*
 * Static bridge that the launcher's native side calls into to reach Android services: it lists and
 * launches apps, tracks running tasks and requests their thumbnails, controls audio, vibration and
 * the ringer, passes notification calls to NotificationManager, sets the wallpaper, and builds
 * debug dumps. Every method reads the shared Context, so setContext must run before any of them.
 * setContext creates each receiver, the sound pool and the overlay only once, but it replaces the
 * pending-thumbnail and closed-app sets on every call. getRunningApps and onThumbnailReceived
 * share pendingThumbnails. The launch and close methods update closedApps, which getRunningApps
 * uses to leave apps out of its list.
 */
package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.app.IThumbnailReceiver;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static state, so every caller shares one context, one window and one set of receivers
 * for the whole process.
 */
public class LipstickBridge extends LipstickNativeMethods {
    private static Context context;
    private static Window window;
    /**
     * Stays null when the reflective lookup in setContext fails; the null check in setContext
     * means the lookup is retried on the next call.
     */
    private static Class<?> activityManagerNativeClass = null;
    private static Method activityManagerNativeGetDefaultMethod;
    private static Method activityManagerNativeGetTasksMethod;
    /**
     * Task ids whose thumbnails have been requested and not yet delivered; getRunningApps adds to
     * it and onThumbnailReceived removes from it.
     */
    private static Set<Integer> pendingThumbnails;
    private static ThumbnailReceiver thumbnailReceiver;
    /**
     * Zero means the launcher's own task has not been seen yet; getOwnTaskId uses this to decide
     * whether to rescan the tasks.
     */
    private static int ownTaskId = 0;
    private static BatteryStatusReceiver batteryStatusReceiver;
    private static DisplayEventReceiver displayEventReceiver;
    private static PackageChangeReceiver packageChangeReceiver;
    private static CellularStateListener cellularStateListener;
    private static ConnectivityReceiver connectivityReceiver;
    private static BluetoothStateReceiver bluetoothStateReceiver;
    private static ActivationManager activationManager;
    private static SoundPool soundPool;
    /**
     * Maps a sound name to the sample id that SoundPool.load returned; names whose asset failed to
     * load are left out, so playNgf stays silent for them.
     */
    private static HashMap<String, Integer> sounds;
    /**
     * Packages the user closed; getRunningApps skips them until launchApplication or launchIntent
     * starts them again.
     */
    private static Set<String> closedApps;
    private static PeekOverlay peekOverlay;

    /**
     * Every receiver, listener and resource below is created behind its own null check, so calling
     * this again with a new context does not register duplicates, and the existing ones stay tied
     * to the first context.
     */
    public static void setContext(Context ctx) {
        context = ctx;

        // Looks up the framework's getTasks overload that takes a thumbnail receiver by
        // reflection; if any lookup fails, the class reference is reset to null so later code can
        // tell that thumbnails are unavailable.
        if (activityManagerNativeClass == null) {
            try {
                activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
                activityManagerNativeGetDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
                activityManagerNativeGetTasksMethod = activityManagerNativeClass.getMethod("getTasks",
                        int.class, int.class, IThumbnailReceiver.class);
                thumbnailReceiver = new ThumbnailReceiver();
            } catch (Exception e) {
                activityManagerNativeClass = null;
                e.printStackTrace();
                Log.e("Lipstick", "Unable to reflect ActivityManagerNative (see above stacktrace)."
                      + "  Thumbnails won't work.");
            }
        }

        if (batteryStatusReceiver == null) {
	    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is sent the current
	    // battery state as soon as it registers.
	    batteryStatusReceiver = new BatteryStatusReceiver();
            IntentFilter i = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(batteryStatusReceiver, i);
        }

        if (displayEventReceiver == null) {
            displayEventReceiver = new DisplayEventReceiver();
            IntentFilter i = new IntentFilter();
            i.addAction(Intent.ACTION_SCREEN_OFF);
            i.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(displayEventReceiver, i);
        }

        if (packageChangeReceiver == null) {
            packageChangeReceiver = new PackageChangeReceiver();
            IntentFilter i = new IntentFilter();
            i.addAction(Intent.ACTION_PACKAGE_ADDED);
            i.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package add and remove broadcasts carry a package: URI, and the filter only matches
            // them if it names that data scheme.
            i.addDataScheme("package");
            context.registerReceiver(packageChangeReceiver, i);
        }

        if (cellularStateListener == null) {
            cellularStateListener = new CellularStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listen mask is an OR of four event flags, so this one listener is told about
            // signal strength, data activity, data connection and service state changes.
            telephonyManager.listen(cellularStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_DATA_ACTIVITY
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_SERVICE_STATE);
        }

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter i = new IntentFilter();
            i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            i.addAction(WifiManager.RSSI_CHANGED_ACTION);
            context.registerReceiver(connectivityReceiver, i);
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver(context);
        }

        if (activationManager == null) {
            activationManager = new ActivationManager(context);
        }

        if (soundPool == null) {
            // One stream on the system channel, so starting a new sound takes over from one that
            // is still playing.
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            sounds = new HashMap<String, Integer>();
            // Loads the two pulldown sounds from the app's assets; an IOException on one name is
            // only logged, and that name is then missing from the map.
            for (String s : new String[] { "pulldown_highlight", "pulldown_lock" }) {
                try {
                    sounds.put(s, soundPool.load(context.getAssets().openFd("sounds/jolla-ambient/stereo/" + s + ".wav"), 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (peekOverlay == null) {
            peekOverlay = new PeekOverlay(context);
        }

        // Started on every call; startService on a service that is already running only delivers
        // the new intent.
        context.startService(new Intent(context, TouchListenerService.class));

        // These sets are replaced even on repeated calls, so pending thumbnail requests and
        // closed-app marks from before are forgotten.
        pendingThumbnails = new HashSet<Integer>();
        closedApps = new HashSet<String>();

        NotificationManager.instance();
    }

    public static Context getContext() {
        return context;
    }

    public static String getStringResource(String resourceName) {
        return getStringResource(resourceName, null);
    }

    /**
     * Resolves a name through reflection on the string resource class of a fixed package: the
     * field with that name holds the resource id, which is then looked up in ctx's resources. If
     * there is no context, or the field or resource is missing, the name itself is returned, so a
     * missing key "foo" comes back as "foo".
     */
    public static String getStringResource(String resourceName, Context ctx) {
        if (ctx == null) {
            ctx = context;
        }
        if (ctx != null) {
            Resources resources = ctx.getResources();
            try {
                Class<?> R = Class.forName("com.valnolor.launcher.R$string");
                Field field = R.getDeclaredField(resourceName);
                int id = field.getInt(null);
                resourceName = resources.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Lipstick", "Failed to get string resource '" + resourceName + "' (see above stacktrace).");
            }
        }
        return resourceName;
    }

    public static void setWindow(Window value) {
        window = value;
    }

    /**
     * Keeps only packages with a version name and a launch intent, so libraries and services
     * without a launcher entry are left out; labels are loaded in the current locale.
     */
    public static InstalledAppInfo[] getInstalledApps() {
        ArrayList<InstalledAppInfo> apps = new ArrayList<InstalledAppInfo>();
        PackageManager packageManager = context.getPackageManager();

        for (PackageInfo pkg : packageManager.getInstalledPackages(0)) {
            if (pkg.versionName != null
                    && packageManager.getLaunchIntentForPackage(pkg.packageName) != null) {
                InstalledAppInfo appInfo = new InstalledAppInfo();
                appInfo.appLabel = pkg.applicationInfo.loadLabel(packageManager).toString();
                appInfo.packageName = pkg.packageName;
                apps.add(appInfo);
            }
        }

        return apps.toArray(new InstalledAppInfo[apps.size()]);
    }

    /**
     * Returns null when the package is not installed.
     */
    public static String getAppTitle(String packageName) {
        String appTitle = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, 0);
            appTitle = pkgInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException pnfe) {
        }

        return appTitle;
    }

    /**
     * Returns null when the package is not installed. A BitmapDrawable gives back its own bitmap;
     * any other drawable is rendered into a new one.
     */
    public static Bitmap getAppIcon(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Bitmap appIcon = null;
        try {
            Drawable icon = packageManager.getApplicationIcon(packageName);
            if (icon instanceof BitmapDrawable) {
                appIcon = ((BitmapDrawable)icon).getBitmap();
            } else {
                // Adaptive and vector icons are drawn into a bitmap of their own size.
                appIcon = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                        Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(appIcon);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }
        } catch (PackageManager.NameNotFoundException pme) {
        }
        return appIcon;
    }

    /**
     * Builds the same intent that launchIntent and createIntentDebugDump build, then returns the
     * package of the activity that would handle it, or null when none does.
     */
    public static String resolveIntent(String action, String dataIn, String type) {
        Intent intent = new Intent(action);
        if (!dataIn.isEmpty()) {
            intent.setData(Uri.parse(dataIn));
        }
        if (!type.isEmpty()) {
            // setDataAndType keeps the data set above, because setType alone clears the intent's
            // data.
            intent.setDataAndType(intent.getData(), type);
        }

        PackageManager packageManager = context.getPackageManager();
        ResolveInfo ri = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String appName = null;
        // A result from the "android" package is the system chooser rather than a real handler,
        // and a match of 0 is not a real match; in either case the first activity from the query
        // is used instead.
        if (ri != null && !ri.activityInfo.packageName.equals("android") && ri.match > 0) {
            appName = ri.activityInfo.packageName;
        } else {
            List<ResolveInfo> ql = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ql != null && !ql.isEmpty()) {
                appName = ql.get(0).activityInfo.packageName;
            }
        }
        return appName;
    }

    /**
     * Removing the package from closedApps lets getRunningApps list it again once it is started.
     */
    public static void launchApplication(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
        closedApps.remove(packageName);
    }

    public static void launchIntent(String action, String dataIn) {
        Intent intent = new Intent(action);
        if (!dataIn.isEmpty()) {
            intent.setData(Uri.parse(dataIn));
        }
        // Needed because the context is not necessarily an Activity, and starting an activity from
        // outside one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Resolves the same action and data again to find out which package was started, so that
        // package can be shown again in getRunningApps.
        String appName = resolveIntent(action, dataIn, "");
        if (appName != null) {
            closedApps.remove(appName);
        }
    }

    /**
     * Takes up to 20 tasks, most recent first, and leaves out closed apps. Along the way it
     * records the launcher's own task id and asks for thumbnails of tasks that do not have one
     * pending.
     */
    public static RunningAppInfo[] getRunningApps() {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(20);
        ArrayList<RunningAppInfo> appInfos = new ArrayList<RunningAppInfo>();
        int requestThumbnailCount = 0;
        int index = 0;
        for (ActivityManager.RunningTaskInfo rti : taskInfos) {
            // The index counts every task, closed apps included, so it matches a task's position
            // in the list that getTasks receives.
            ++index;

            RunningAppInfo rai = new RunningAppInfo();
            rai.taskId = rti.id;
            rai.packageName = rti.baseActivity.getPackageName();
            if (closedApps.contains(rai.packageName)) {
                continue;
            }
            try {
                ActivityInfo activityInfo = packageManager.getActivityInfo(rti.baseActivity, 0);
                if ((activityInfo.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0) {
                    // Tasks whose base activity is excluded from recents are still returned, but
                    // marked as hidden.
                    rai.category = "hidden";
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            appInfos.add(rai);

            // Ends as the 1-based position of the last listed task with no pending thumbnail. For
            // example, tasks A (pending), B (not pending), C (pending) give 2, so the top two
            // tasks are requested and A is asked for again along with B.
            if (!pendingThumbnails.contains(rai.taskId)) {
                requestThumbnailCount = index;
            }

            if (rti.baseActivity.getPackageName().equals(packageName)) {
                ownTaskId = rti.id;
            }
        }
        if (requestThumbnailCount > 0) {
            try {
                // getDefault is static, so the argument given to invoke as the receiver is
                // ignored.
                Object activityManagerNative = activityManagerNativeGetDefaultMethod.invoke(activityManagerNativeClass);
                List<ActivityManager.RunningTaskInfo> activityManagerNativeTasks =
                    (List<ActivityManager.RunningTaskInfo>)activityManagerNativeGetTasksMethod.invoke(
                            activityManagerNative, requestThumbnailCount, 0, thumbnailReceiver);
                for (ActivityManager.RunningTaskInfo rti : activityManagerNativeTasks) {
                    // Each returned task is marked pending so the next call does not ask for it
                    // again until onThumbnailReceived clears it.
                    pendingThumbnails.add(rti.id);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Lipstick", "Request for application thumbnails failed.");
            }
        }
        return appInfos.toArray(new RunningAppInfo[appInfos.size()]);
    }

    public static int getTopmostTaskId() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        return taskInfos.get(0).id;
    }

    public static int getOwnTaskId() {
        // A zero id makes this scan the running tasks once, which fills in ownTaskId when the
        // launcher's task is among the 20 listed.
        if (ownTaskId == 0) getRunningApps(); // To get the task id
        return ownTaskId;
    }

    public static void activateApp(int taskId) {
        activationManager.activateApp(taskId);
    }

    /**
     * The package is hidden from getRunningApps at once, even if its task still exists;
     * killBackgroundProcesses only stops processes that are in the background.
     */
    public static void closeApp(String packageName) {
        closedApps.add(packageName);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packageName);
    }

    /**
     * Clears the pending mark first, so the next getRunningApps call may request this task again,
     * and then passes the bitmap to the native side.
     */
    public static void onThumbnailReceived(int taskId, Bitmap bitmap) {
        pendingThumbnails.remove(taskId);
        LipstickNativeMethods.onThumbnailReceived(taskId, bitmap);
    }

    public static String getTimeFormat() {
        // Returns the string "24" or "12" according to the user's clock setting.
        return DateFormat.is24HourFormat(context) ? "24" : "12";
    }

    /**
     * Only the sign of steps counts: any positive value raises the volume by one step, and zero or
     * below lowers it by one. Flags of 0 mean no volume UI is shown.
     */
    public static void adjustVolume(int steps) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (steps > 0) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
        } else {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0);
        }
    }

    /**
     * getVolume and getMaxVolume make the same music-active test, so a caller gets a value and a
     * maximum from the same stream: music while music plays, ringer otherwise.
     */
    public static int getVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isMusicActive()) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            return audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }
    }

    public static int getMaxVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isMusicActive()) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } else {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        }
    }

    /**
     * Plays a named feedback sound. The two pulldown names also vibrate and are played quieter,
     * and names that were never loaded produce no sound.
     */
    public static void playNgf(String name) {
        float volume = 1.0f;
        if (name.equals("pulldown_highlight") || name.equals("pulldown_lock")) {
            // Do some haptic feedback
            long[] pattern = { 6, 14, 6, 14, 6, 14, 6, 14, 6, 14, 6, 14 };
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Stops a pattern that is still running so the two do not overlap; a repeat index of
            // -1 plays the pattern once.
            vibrator.cancel();
            vibrator.vibrate(pattern, -1);

            int maxVolume = getMaxVolume();
            int curVolume = getVolume();
            // Divides a quarter of the maximum (integer division) by the current level. With a
            // maximum of 15 and a level of 5, 15/4 = 3 and 3/5 = 0.6.
            volume = (float)(maxVolume / 4) / curVolume;
        }

        if (sounds.containsKey(name)) {
            soundPool.play(sounds.get(name), volume, volume, 1 /* priority */, 0 /* loop */, 1.0f /* rate */);
        }
    }

    /**
     * Both vibrate and silent ringer modes count as silent here.
     */
    public static boolean getSilent() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Silent is set as vibrate mode rather than fully silent.
     */
    public static void setSilent(boolean silentState) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(silentState ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
    }

    public static boolean isNotificationServiceRunning() {
        return NotificationManager.instance().isServiceRunning();
    }

    public static NotificationInfo getNotification(int notId) {
        return NotificationManager.instance().getNotification(notId);
    }

    public static int[] getNotificationIds() {
        return NotificationManager.instance().getNotificationIds();
    }

    public static Bitmap getNotificationIcon(int notId) {
        return NotificationManager.instance().getNotificationIcon(notId);
    }

    public static void invokeNotificationAction(int index) {
        NotificationManager.instance().invokeNotificationAction(index);
    }

    public static void openNotificationAccessSettings() {
        NotificationManager.instance().openNotificationAccessSettings();
    }

    public static void removeNotification(int notId) {
        NotificationManager.instance().removeNotification(notId);
    }

    public static void setSystemToolbarVisibility(final boolean toolbarVisibility) {
        // Does something only before KitKat or on devices with a hardware back key; on other
        // devices the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
            // The window flag change is posted to the decor view's handler so it runs on that
            // view's UI thread.
            window.getDecorView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (toolbarVisibility) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }
            });
        }
    }

    public static boolean isFlightModeEnabled() {
        // Reads the setting through Settings.System with the Global key name; a missing value
        // defaults to 0, which means off.
        int enabled = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return (enabled == 1);
    }

    public static PeekOverlay getPeekOverlay() {
        return peekOverlay;
    }

    public static void updatePeekOverlaySnapshot(Bitmap bitmap) {
        peekOverlay.updateSnapshot(bitmap);
    }

    public static void setPeekOverlayVisibility(boolean visibility, boolean animate) {
        if (peekOverlay != null) {
            peekOverlay.setVisible(visibility, animate);
        }
    }

    public static void setPeekOverlayAlpha(final float alpha) {
        if (peekOverlay != null) {
            peekOverlay.setOverlayAlpha(alpha);
        }
    }

    /**
     * Turns the transition animation scale into milliseconds with a floor of 200: a scale of 1.5
     * gives 1500, and 0.1 or 0 gives 200. If the setting cannot be read, it returns 1000.
     */
    public static int getTransitionDelay() {
        int result = 1000;
        try {
            float scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE);
            result = Math.max(200, (int)(scale * 1000.0));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns at once; the wallpaper manager calls run on a separate named thread, and a failure
     * there is only logged.
     */
    public static void setWallpaper(final Bitmap wallpaper) {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Offset steps of 1.0 and a desired size equal to the bitmap's size ask the
                    // launcher to show the wallpaper as one page at its full size.
                    wallpaperManager.setWallpaperOffsetSteps(1.0f, 1.0f);
                    wallpaperManager.suggestDesiredDimensions(wallpaper.getWidth(), wallpaper.getHeight());
                    wallpaperManager.setBitmap(wallpaper);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("Lipstick", "Unable to set wallpaper (see above stacktrace)");
                }
            }
        }, "WallpaperThread")).start();
    }

    /**
     * Builds a text report of the current log buffer followed by every installed package with its
     * labels, activities and launch intent. A logcat failure is written into the report instead of
     * being thrown.
     */
    public static String createDebugDump() {
        StringBuilder builder = new StringBuilder();

        builder.append("--- Logcat output ---\n");
        try {
            // The -d option makes logcat print the current buffer and exit, so the read loop ends
            // when its output closes.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            bufferedReader.close();
            process.destroy();
        } catch (Exception e) {
            builder.append("Error getting logcat output: ")
                .append(e.getMessage())
                .append('\n');
        }
        builder.append("--- End logcat output ---\n");

        builder.append("--- Installed packages ---\n");
        PackageManager pm = context.getPackageManager();
        for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            builder.append("package ").append(pi.packageName);
            // The raw label is only written when the manifest gives a literal string; the
            // localized label is written for every package.
            if (pi.applicationInfo.nonLocalizedLabel != null) {
                builder.append("\n  label ").append(pi.applicationInfo.nonLocalizedLabel.toString());
            }
            builder.append("\n  localized label ").append(pi.applicationInfo.loadLabel(pm).toString());
            if (pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    builder.append("\n  activity ").append(ai.name);
                    if (ai.nonLocalizedLabel != null) {
                        builder.append("\n    label ").append(ai.nonLocalizedLabel.toString());
                    }
                    builder.append("\n    localized label ").append(ai.loadLabel(pm).toString());
                }
            }
            Intent intent = pm.getLaunchIntentForPackage(pi.packageName);
            if (intent != null) {
                builder.append("\n  launch intent");
                ComponentName cn = intent.getComponent();
                if (cn != null) {
                    builder.append("\n    package ").append(cn.getPackageName());
                    builder.append("\n    class ").append(cn.getClassName());
                }
                Uri data = intent.getData();
                if (data != null) {
                    builder.append("\n    data ").append(data.toString());
                }
                builder.append("\n    action ").append(intent.getAction());
                Set<String> categories = intent.getCategories();
                for (String category : categories) {
                    builder.append("\n    category ").append(category);
                }
            }
            builder.append('\n');
        }
        builder.append("--- End of installed packages ---\n");
        return builder.toString();
    }

    /**
     * Builds the intent exactly as resolveIntent does and lists both the resolveActivity result
     * and every queryIntentActivities match, so the report shows what resolveIntent chose from.
     */
    public static String createIntentDebugDump(String action, String dataIn, String type) {
        Intent intent = new Intent(action);
        if (!dataIn.isEmpty()) {
            intent.setData(Uri.parse(dataIn));
        }
        if (!type.isEmpty()) {
            intent.setDataAndType(intent.getData(), type);
        }
        StringBuilder builder = new StringBuilder();
        PackageManager packageManager = context.getPackageManager();

        ResolveInfo resolvedActivity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        builder.append("  resolveActivity result\n");
        if (resolvedActivity != null) {
            builder.append("    package ").append(resolvedActivity.activityInfo.packageName).append("\n");
            builder.append("    activity ").append(resolvedActivity.activityInfo.name);
        } else {
            builder.append("    null");
        }

        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < activities.size(); ++i) {
            ResolveInfo ri = activities.get(i);
            builder.append("\n  queryIntentActivities result [").append(i).append("]\n");
            builder.append("    package ").append(ri.activityInfo.packageName).append("\n");
            builder.append("    activity ").append(ri.activityInfo.name);
        }
        builder.append('\n');
        return builder.toString();
    }

    /**
     * Writes the dump to the public Downloads folder under a timestamped name and returns its path
     * relative to external storage, or "" if writing fails.
     */
    public static String saveDebugDump(String debugDump) {
        File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Date now = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        String debugFileName = "LipstickDebug_" + fmt.format(now) + ".txt";
        // Creates the Downloads folder if it is missing, because FileWriter does not create parent
        // directories.
        downloadsPath.mkdirs();
        File debugFile = new File(downloadsPath, debugFileName);

        try {
            FileWriter stream = new FileWriter(debugFile);
            try {
                stream.write(debugDump);
            } finally {
                // Closing in finally releases the file even when the write throws; that
                // IOException is then caught below.
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("Lipstick", "Unable to save debug dump (see above stacktrace)");
            return "";
        }

        // Asks the media scanner to index the new file so that other apps can see it without
        // waiting for a rescan.
        MediaScannerConnection.scanFile(context, new String[] { debugFile.getAbsolutePath() }, null, null);

        File storagePath = Environment.getExternalStorageDirectory();
        String relativePath = debugFile.getName();
        File parent = debugFile.getParentFile();
        // Walks up from the file to the external storage root, adding each folder name in front. A
        // file in Download directly under the root gives "Download/" followed by the file name.
        while (!parent.equals(storagePath)) {
            relativePath = parent.getName() + File.separator + relativePath;
            parent = parent.getParentFile();
        }
        return relativePath;
    }
}
