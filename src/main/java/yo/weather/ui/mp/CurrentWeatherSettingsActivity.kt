package yo.weather.ui.mp

import android.app.Activity
import android.content.Intent

/** Current-weather settings; changed settings come back as result data. */
class CurrentWeatherSettingsActivity : Activity() {
    fun applyChanges() {
        setResult(RESULT_OK, Intent())
        finish()
    }
}
