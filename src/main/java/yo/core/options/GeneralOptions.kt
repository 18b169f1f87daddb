package yo.core.options

import platform.Platform

/** General app options and marks, kept in the app's preferences. */
object GeneralOptions {
    private val prefs get() = Platform.getContext().getSharedPreferences("general", 0)

    /** When a location permission prompt was last shown. */
    class PermissionPrompt(private val key: String) {
        fun getLastTime(): Long = prefs.getLong(key, 0L)

        fun setLastTime(value: Long) {
            prefs.edit().putLong(key, value).apply()
        }
    }

    private val locationPermissionPrompt = PermissionPrompt("locationPermissionPromptTime")

    /** The free edition warns when the paid one is installed too, until the user turns it off. */
    fun shouldWarnAboutPaidVersion(): Boolean = prefs.getBoolean("warnAboutPaidVersion", true)

    fun isExitAdAllowed(): Boolean = prefs.getBoolean("exitAdAllowed", true)

    fun isFullScreen(): Boolean = prefs.getBoolean("fullScreen", false)

    fun setLastRateTime(value: Long) {
        prefs.edit().putLong("lastRateTime", value).apply()
    }

    fun setLastRadarOpenTime(value: Long) {
        prefs.edit().putLong("lastRadarOpenTime", value).apply()
    }

    fun getLocationPermissionPrompt(): PermissionPrompt = locationPermissionPrompt

    fun markFeatureUsed(feature: String) {
        prefs.edit().putBoolean("featureUsed.$feature", true).apply()
    }

    fun setPhotoLandscapeMade(value: Boolean) {
        prefs.edit().putBoolean("photoLandscapeMade", value).apply()
    }
}
