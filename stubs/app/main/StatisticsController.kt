// Stand-in for the usage statistics: logs launch intents and readiness to the analytics stand-in.
package app.main

import android.content.Intent
import reporting.Analytics

class StatisticsController(private val fragment: MainFragment) {
    fun onIntent(intent: Intent) {
        Analytics.logEvent("launch_intent", mapOf("action" to intent.action))
    }

    fun onAppReady() {
        Analytics.logEvent("app_ready", null)
    }

    fun dispose() {}
}
