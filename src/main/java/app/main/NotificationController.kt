/*
 * Logs every tapped notification's type. For a weather alert, it then builds the report from the
 * intent's extras and hands it to the fragment.
 */
package app.main

import alerts.WeatherAlert
import alerts.WeatherAlertReport
import android.content.Intent
import reporting.Analytics

/** Opens what a tapped notification points at. */
class NotificationController(private val fragment: MainFragment) {
    fun handleIntent(intent: Intent) {
        val type = intent.getStringExtra(NotificationIntents.EXTRA_TYPE)
        Analytics.logEvent("notification_open", mapOf("type" to type))
        if (type == NotificationIntents.TYPE_WEATHER_ALERT) {
            // If either extra is missing, nothing opens, but the open event has already been
            // logged.
            val abstractId = intent.getStringExtra("abstractId") ?: return
            val alertIds = intent.getStringArrayExtra("alertIds") ?: return
            fragment.openWeatherAlert(abstractId, WeatherAlertReport(alertIds.map { WeatherAlert(it) }))
        }
    }

    fun dispose() {}
}
