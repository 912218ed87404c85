package org.evmenix.lipstick;

/**
 * Struct for cellular connectivity information
 */
class CellularInfo {
    /** Signal level 0..5 */
    public int signalLevel;
    /** Operator name */
    public String operator;
    /** Operator name (short) */
    public String operatorShort;
    /** Cellular technology (GPRS, EDGE, UMTS) */
    public String technology;
    /** Network registration status */
    public String registration;
}
