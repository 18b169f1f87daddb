package yo.location.ui.mp.properties

import android.app.Activity
import android.content.Intent

/** Properties of the location in extra "locationId"; saving returns the same extras as data. */
class LocationPropertiesActivity : Activity() {
    fun save() {
        val result = Intent()
        result.putExtras(intent)
        setResult(RESULT_OK, result)
        finish()
    }
}
