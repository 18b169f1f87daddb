/*
 * Stores launch counters and times as longs in the "launch" preferences. Every getter and setter
 * goes through get and set: get reads 0 for a missing key, and set writes with apply, which
 * updates memory at once and saves to disk later.
 */
package yo.core.options

import platform.Platform

/** Launch bookkeeping, kept in the app's preferences. */
object LaunchOptions {
    /**
     * Looked up from the platform context on each access.
     */
    private val prefs get() = Platform.getContext().getSharedPreferences("launch", 0)

    private fun get(key: String): Long = prefs.getLong(key, 0L)

    private fun set(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /** When the last launch got ready (ms); 0 before the first. */
    fun getLastLaunchTime(): Long = get("lastLaunchTime")
    fun setLastLaunchTime(value: Long) = set("lastLaunchTime", value)

    fun getSessionCount(): Long = get("sessionCount")
    fun setSessionCount(value: Long) = set("sessionCount", value)

    fun getLastStopTime(): Long = get("lastStopTime")
    fun setLastStopTime(value: Long) = set("lastStopTime", value)

    fun setLaunchCount(value: Long) = set("launchCount", value)

    fun setLastDestroyTime(value: Long) = set("lastDestroyTime", value)
}
