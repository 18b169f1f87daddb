package yo.host.ui.options

import android.app.Activity
import android.content.Intent

/**
 * Weather source settings. Changed settings come back as result data; "report the weather"
 * closes the screen with result code 1.
 */
class WeatherSettingsActivity : Activity() {
    fun applyChanges() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    fun reportWeather() {
        setResult(1)
        finish()
    }
}
