package app.main

import android.content.Intent
import yo.activity.YoActivityInputException

/**
 * What a launch intent asks of the window: the location (extra "locationId") and the time, as
 * GMT or local milliseconds (extras "gmtTime", "localTime"; 0 = not given) or live ("live").
 */
class MainActivityInput {
    var gmtTime = 0L
        private set
    var localTime = 0L
        private set
    var locationId: String? = null
        private set
    var isLive = false
        private set

    fun parse(intent: Intent) {
        locationId = intent.getStringExtra("locationId")
        isLive = intent.getBooleanExtra("live", false)
        gmtTime = parseTime(intent, "gmtTime")
        localTime = parseTime(intent, "localTime")
    }

    private fun parseTime(intent: Intent, key: String): Long {
        val text = intent.getStringExtra(key) ?: return 0L
        return text.toLongOrNull() ?: throw YoActivityInputException("$key is not a time: $text")
    }
}
