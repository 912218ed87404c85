/*
 * Turns telephony callbacks into a single CellularInfo that is updated in place and sent again to
 * LipstickBridge after every change. Each callback fills only its own fields: technology, operator
 * and registration, or signal level. Each report therefore also carries the latest values of the
 * other fields, and fields not yet set stay null or zero.
 */
package org.evmenix.lipstick;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Monitors cellular network state
 */
class CellularStateListener extends PhoneStateListener {
    /** Gathered cellular information */
    private CellularInfo info = new CellularInfo();

    /** Called when data activity (in/out) changes */
    @Override
    public void onDataActivity(int direction) {
        LipstickBridge.onDataActivity(direction);
    }

    /** Called when data connectivity state changes */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        // Sorts network types into short names. CDMA and iDEN give gprs, GPRS and EDGE give egprs,
        // and the HSPA family gives hspa. Any type not listed, 1xRTT and EVDO among them, gives
        // unknown.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                info.technology = "gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                info.technology = "egprs";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                info.technology = "umts";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                info.technology = "hspa";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                info.technology = "lte";
                break;
            default:
                info.technology = "unknown";
                break;
        }
        LipstickBridge.onCellularStateChanged(info);
    }

    /** Called when network service state changes */
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Operator names are copied on every service change, whatever the state.
        int state = serviceState.getState();
        info.operator = serviceState.getOperatorAlphaLong();
        info.operatorShort = serviceState.getOperatorAlphaShort();
        // Emergency-only service still reports home, and every other state outside service reports
        // none.
        if (state == ServiceState.STATE_IN_SERVICE) {
            if (serviceState.getRoaming())
                info.registration = "roam";
            else
                info.registration = "home";
        } else if (state == ServiceState.STATE_EMERGENCY_ONLY) {
            info.registration = "home";
        } else {
            info.registration = "none";
        }
        LipstickBridge.onCellularStateChanged(info);
    }

    /** Called when signal strength of the connected network changes */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        int signal;
        if (signalStrength.isGsm()) {
            signal = signalStrength.getGsmSignalStrength();
            // The formula (signal*3)/16 maps 31 to 93/16 = 5, 16 to 3 and 5 to 0. Any value above
            // 31 is given level 0.
            if (signal <= 31) {
            // assume the value is in the range 0..31, map this onto 0..5
                info.signalLevel = (signal * 3) / 16;
            } else
                info.signalLevel = 0;
        } else {
            // TODO: support CDMA
            info.signalLevel = 0;
        }
        LipstickBridge.onCellularStateChanged(info);
    }
}
