/*
 * Checks that Android state changes reach the native side as text events. These come from
 * broadcasts for battery, screen, packages, connectivity and Bluetooth, and from callbacks on the
 * PhoneStateListener registered with TelephonyManager. Each test calls Launcher.start, then either
 * sends a broadcast through Launcher.broadcast or calls the listener directly, and compares
 * Launcher.lastEvent or the whole record. The screen tests also cover when DismissKeyguard is
 * started and when it finishes, under a lockscreen setting held in a JVM system property.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.Arrays;

import org.evmenix.lipstick.shadows.ShadowLipstickNativeMethods;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Jobs 2 to 8: what Android delivers reaches the native side. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
    /**
     * The lockscreen setting is read as a system property of this JVM; the tests turn it on with
     * "true" and leave it unset for off.
     */
    private static final String REPLACE_LOCKSCREEN = "/desktop/lipstick-jolla-home/replace_lockscreen";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so a property set in one test cannot change the outcome of another.
     */
    @After
    public void clearSettings() {
        System.clearProperty(REPLACE_LOCKSCREEN);
    }

    @Test
    public void batteryLevelReachesTheNativeSideAsPercentage() {
        Launcher.start();
        // The level is taken relative to the scale, so 150 of 200 is 75%, and the plugged value is
        // passed on as its raw constant.
        Launcher.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals("battery 75% plugged " + BatteryManager.BATTERY_PLUGGED_USB, Launcher.lastEvent());
    }

    @Test
    public void screenStateAndLockscreenReplacement() {
        Launcher.start();
        // Clearing the record puts the screen-off event at index 0 and the first screen-on at
        // index 1.
        ShadowLipstickNativeMethods.reset();
        Launcher.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("screen off", Launcher.lastEvent());

        // Setting off: the state is reported and nothing is started.
        Launcher.setTasks("com.example.other");
        Launcher.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("screen on", ShadowLipstickNativeMethods.received().get(1));
        assertNull(shadowOf(application).getNextStartedActivity());

        // Setting on, the launcher itself on top: its own lockscreen handles the keyguard.
        System.setProperty(REPLACE_LOCKSCREEN, "true");
        Launcher.setTasks(application.getPackageName());
        Launcher.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(application).getNextStartedActivity());

        // Setting on, another package on top.
        Launcher.setTasks("com.example.other");
        Launcher.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(DismissKeyguard.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dismissKeyguardFinishesWhenTheUserIsPresent() {
        Launcher.start();
        System.setProperty(REPLACE_LOCKSCREEN, "true");
        Launcher.setTasks("com.example.other");
        Launcher.broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        // The activity is built from the very intent the screen-on broadcast started.
        ActivityController<DismissKeyguard> controller =
                Robolectric.buildActivity(DismissKeyguard.class, shadowOf(application).getNextStartedActivity()).setup();
        assertTrue((controller.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertFalse(controller.get().isFinishing());
        // It stays open until USER_PRESENT arrives, and then it finishes.
        Launcher.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void packageChangeReachesTheNativeSide() {
        Launcher.start();
        // Adding and removing a package send the same "package change" event with no package name,
        // so two changes give two identical events.
        Launcher.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        assertEquals("package change", Launcher.lastEvent());
        Launcher.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app")));
        assertEquals(2, ShadowLipstickNativeMethods.received().stream().filter("package change"::equals).count());
    }

    /**
     * The shadow hands back the listener registered with TelephonyManager during start, so tests
     * can call its callbacks directly.
     */
    private PhoneStateListener cellularListener() {
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        return shadowOf(telephony).getListener();
    }

    private static SignalStrength gsmSignal(int rssiDbm) {
        // Only the GSM part carries a value, with the RSSI in dBm as its first argument; the other
        // technologies are built with their defaults.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssiDbm, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    private static ServiceState serviceState(int state, boolean roaming) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        serviceState.setRoaming(roaming);
        return serviceState;
    }

    @Test
    public void cellularStateReachesTheNativeSide() {
        Launcher.start();
        PhoneStateListener listener = cellularListener();
        // Each callback sends a whole cellular line, so the last one carries everything set so
        // far. That is LTE from the data state, home from the in-service state and level 5 from
        // -51 dBm; operator names are null because none were set.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        listener.onServiceStateChanged(serviceState(ServiceState.STATE_IN_SERVICE, false));
        listener.onSignalStrengthsChanged(gsmSignal(-51));
        assertEquals("cellular signalLevel=5 operator=null operatorShort=null technology=lte registration=home",
                Launcher.lastEvent());
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        assertEquals("data activity " + TelephonyManager.DATA_ACTIVITY_INOUT, Launcher.lastEvent());
    }

    @Test
    public void cellularTechnologyRegistrationAndSignalRules() {
        Launcher.start();
        PhoneStateListener listener = cellularListener();
        // The two arrays pair up by index: CDMA gives gprs, EDGE egprs, UMTS umts, HSPAP hspa and
        // NR unknown. The trailing space in the check makes each name match whole.
        int[] technologies = {
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_NR,
        };
        String[] names = { "gprs", "egprs", "umts", "hspa", "unknown" };
        for (int i = 0; i < names.length; i++) {
            listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, technologies[i]);
            assertTrue(Launcher.lastEvent(), Launcher.lastEvent().contains("technology=" + names[i] + " "));
        }

        // In service while roaming gives roam, emergency-only still counts as home, and out of
        // service gives none.
        listener.onServiceStateChanged(serviceState(ServiceState.STATE_IN_SERVICE, true));
        assertTrue(Launcher.lastEvent().endsWith("registration=roam"));
        listener.onServiceStateChanged(serviceState(ServiceState.STATE_EMERGENCY_ONLY, false));
        assertTrue(Launcher.lastEvent().endsWith("registration=home"));
        listener.onServiceStateChanged(serviceState(ServiceState.STATE_OUT_OF_SERVICE, false));
        assertTrue(Launcher.lastEvent().endsWith("registration=none"));

        // -83 dBm is 15 in GSM units, mapped onto 0..5; an unknown strength (99) is no signal.
        listener.onSignalStrengthsChanged(gsmSignal(-83));
        assertTrue(Launcher.lastEvent().startsWith("cellular signalLevel=2 "));
        listener.onSignalStrengthsChanged(gsmSignal(Integer.MAX_VALUE));
        assertTrue(Launcher.lastEvent().startsWith("cellular signalLevel=0 "));
    }

    /**
     * A negative type sets no active network at all; any other type becomes a connected network of
     * that type.
     */
    private void setActiveNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectivityReachesTheNativeSide() {
        Launcher.start();
        // WLAN is enabled with an RSSI of -60 and three networks in range.
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf(wifi).setScanResults(Arrays.asList(new ScanResult(), new ScanResult(), new ScanResult()));

        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        Launcher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // While the active network is WLAN, the network count is 0 despite three scan results. The
        // level is what WifiManager.calculateSignalLevel gives for -60 on five levels.
        assertEquals("connectivity wlanEnabled=true wlanNetworkCount=0 wlanSignalLevel="
                + WifiManager.calculateSignalLevel(-60, 5) + " type=WLAN", Launcher.lastEvent());

        // Off WLAN the networks in range are counted.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        Launcher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Launcher.lastEvent(), Launcher.lastEvent().contains("wlanNetworkCount=3 ") && Launcher.lastEvent().endsWith("type=GPRS"));

        // No active network gives type NONE.
        setActiveNetwork(-1);
        Launcher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Launcher.lastEvent().endsWith("type=NONE"));

        // Robolectric's level depends on a set share, not on the RSSI.
        ShadowWifiManager.setSignalLevelInPercent(0f);
        // The RSSI broadcast sends a new connectivity line with the level worked out again.
        Launcher.broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -100));
        assertTrue(Launcher.lastEvent(), Launcher.lastEvent().contains("wlanSignalLevel=0 "));
    }

    @Test
    public void bluetoothStateReachesTheNativeSide() {
        // The adapter is set up before start, so the Bluetooth event sent during start is first in
        // the record and already shows it on and connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothAdapter.STATE_CONNECTED);
        Launcher.start();
        assertEquals("bluetooth enabled=true connected=true", ShadowLipstickNativeMethods.received().get(0));

        // A connection-state broadcast with DISCONNECTED clears connected, and STATE_TURNING_OFF
        // already counts as not enabled.
        Launcher.broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        assertEquals("bluetooth enabled=true connected=false", Launcher.lastEvent());
        Launcher.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals("bluetooth enabled=false connected=false", Launcher.lastEvent());
    }
}
