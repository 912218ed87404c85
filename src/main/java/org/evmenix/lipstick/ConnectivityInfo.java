package org.evmenix.lipstick;

/**
 * Struct for network connectivity information
 */
class ConnectivityInfo {
    /** Is WLAN radio on */
    boolean wlanEnabled;
    /** Number of WLAN networks available, valid only when not connected */
    int wlanNetworkCount;
    /** Signal strength of current WLAN network 0..4 */
    int wlanSignalLevel;
    /** Type of connectivity (WLAN, GPRS or NONE)*/
    String type;
}
