/*
 * Answers small platform questions through system services and the package manager, and holds
 * helpers for query strings, condition checks and the location settings screen; none of them keeps
 * state.
 */
package util

import android.app.Activity
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.view.KeyCharacterMap
import android.view.KeyEvent

object RsAndroidUtil {
    fun isChannelEnabled(context: Context, channelId: String): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An unknown channel id counts as disabled.
        val channel = manager.getNotificationChannel(channelId) ?: return false
        // A channel the user switched off has importance NONE; any other importance counts as
        // enabled.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.areNotificationsEnabled()
    }

    fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Only whether the lookup throws matters; the flags ask for no extra details.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isTv(context: Context): Boolean {
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * A device with a hardware menu key is taken as having hardware keys.
     */
    fun hasHardwareKeys(): Boolean = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU)

    /** "a=1&b=x%20y" to {a=1, b=x y}; null or empty gives an empty map. */
    fun parseQuery(query: String?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        if (query.isNullOrEmpty()) {
            return map
        }
        for (part in query.split("&")) {
            val index = part.indexOf('=')
            // Skips parts with no '=' (index -1) or an empty name (index 0), so "=x&a=1" gives
            // only {a=1}.
            if (index <= 0) {
                continue
            }
            // A repeated name keeps its first place in the LinkedHashMap but takes the later
            // value, so "a=1&a=2" gives {a=2}.
            map[Uri.decode(part.substring(0, index))] = Uri.decode(part.substring(index + 1))
        }
        return map
    }

    fun ensure(condition: Boolean, message: String) {
        // Throws IllegalStateException with message when condition is false.
        check(condition) { message }
    }

    fun createLocationSettingsIntent(activity: Activity): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
}
