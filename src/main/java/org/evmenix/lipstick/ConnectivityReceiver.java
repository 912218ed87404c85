/*
 * Tracks the connection type and WLAN details in one ConnectivityInfo and sends it again to
 * LipstickBridge on connectivity or RSSI broadcasts. A connectivity broadcast rebuilds the type,
 * the enabled flag and the scan count, while an RSSI broadcast only refreshes the signal level.
 */
package org.evmenix.lipstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Listener monitors network state changes
 */
class ConnectivityReceiver extends BroadcastReceiver {
    /** Gathered connectivity information */
    private ConnectivityInfo info = new ConnectivityInfo();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
            ConnectivityManager conMan =
                (ConnectivityManager) context.
                                      getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiMan =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            NetworkInfo netInfo = conMan.getActiveNetworkInfo();

            // With no active network, or one not yet connected, the type is NONE. A connected type
            // other than mobile or WLAN leaves the previous type unchanged.
            if (netInfo != null && netInfo.isConnected()) {
                int type = netInfo.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    info.type = "GPRS";
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                    info.type = "WLAN";
                    // With 5 levels, calculateSignalLevel yields a value from 0 to 4.
                    info.wlanSignalLevel =
                        WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                }
            } else {
                info.type = "NONE";
            }
            info.wlanEnabled = wifiMan.isWifiEnabled();
            // The scan count is refreshed only when WLAN is on but is not the current connection;
            // in other cases the last count stays in the struct.
            if (info.wlanEnabled && info.type != "WLAN") {
                List<ScanResult> scanResults = wifiMan.getScanResults();
                info.wlanNetworkCount = scanResults.size();
            }
            LipstickBridge.onConnectivityChanged(info);
        } else if (intent.getAction() == WifiManager.RSSI_CHANGED_ACTION) {
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            // Only the level changes here, and the type and counts keep their last values.
            info.wlanSignalLevel = WifiManager.calculateSignalLevel(rssi, 5);
            LipstickBridge.onConnectivityChanged(info);
        }
    }
}
