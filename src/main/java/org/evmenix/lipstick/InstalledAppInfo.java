package org.evmenix.lipstick;

/**
 * Struct for installed application data
 */
class InstalledAppInfo {
    /** Package name of the application */
    public String packageName;
    /** Application label presented to the user */
    public String appLabel;
}
