package org.evmenix.lipstick;

/**
 * Struct-like class for passing around information about running apps.
 */
class RunningAppInfo {
    public int taskId;
    public String packageName;
    /**
     * "hidden" for a task whose activity is excluded from recents, otherwise null.
     */
    @SuppressWarnings("unused")
    public String category;
}
