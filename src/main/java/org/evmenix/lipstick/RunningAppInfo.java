package org.evmenix.lipstick;

/**
 * Struct-like class for passing around information about running apps.
 */
class RunningAppInfo {
    public int taskId;
    public String packageName;
    /**
     * Described here only as carrying a task id, a package name and a category.
     */
    @SuppressWarnings("unused")
    public String category;
}
