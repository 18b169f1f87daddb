package app.main

import android.content.Intent

/**
 * Intents from the app's notifications carry "notification_type"; a weather alert one also
 * "abstractId" (the location) and "alertIds".
 */
object NotificationIntents {
    const val EXTRA_TYPE = "notification_type"
    const val TYPE_WEATHER_ALERT = "weather_alert"

    fun isNotificationIntent(intent: Intent): Boolean = intent.hasExtra(EXTRA_TYPE)
}
