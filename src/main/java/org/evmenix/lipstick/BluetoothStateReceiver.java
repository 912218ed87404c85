/*
 * Reduces Bluetooth status to two flags, adapter on and any connection, and reports them to
 * LipstickBridge. The constructor sets both fields from the default adapter, sends a first report,
 * then registers itself for adapter-state and connection-state broadcasts. Each broadcast updates
 * one field and sends a new report.
 */
package org.evmenix.lipstick;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Rather than taking all the available connection and state information available
 * in the BluetoothAdapter, we currently smash it all into a summary using consistent logic.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    int adapterState = BluetoothAdapter.STATE_OFF;
    int connectionState = BluetoothAdapter.STATE_DISCONNECTED;

    public BluetoothStateReceiver(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth have no default adapter, and the field defaults then report
        // off and disconnected.
        if (adapter != null) {
            adapterState = adapter.getState();
            checkProfileState(adapter, BluetoothProfile.HEALTH);
            checkProfileState(adapter, BluetoothProfile.HEADSET);
            checkProfileState(adapter, BluetoothProfile.A2DP);
        }
        stateChanged();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        context.registerReceiver(this, intentFilter);
    }

    /**
     * This can only raise connectionState to connected and never lowers it, so one connected
     * profile among the three checked is enough.
     */
    private void checkProfileState(BluetoothAdapter adapter, int profile) {
        if (adapter.getProfileConnectionState(profile) == BluetoothAdapter.STATE_CONNECTED)
            connectionState = BluetoothAdapter.STATE_CONNECTED;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == BluetoothAdapter.ACTION_STATE_CHANGED) {
            adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                              BluetoothAdapter.STATE_OFF);
        } else if (intent.getAction() == BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) {
            // The adapter-wide connection state from the broadcast replaces the value set from the
            // profiles.
            connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                                                 BluetoothAdapter.STATE_DISCONNECTED);
        }

        stateChanged();
    }

    private void stateChanged() {
        // Intermediate states such as turning on or connecting both count as false.
        boolean on = (adapterState == BluetoothAdapter.STATE_ON);
        boolean connected = (connectionState == BluetoothAdapter.STATE_CONNECTED);
        LipstickBridge.onBluetoothStateChanged(on, connected);
    }
}
