package editor

import android.app.Activity
import android.content.Intent

/**
 * The landscape editor. Saving returns the landscape id as the result data with
 * "param_landscape_updated".
 */
class LandscapeEditorActivity : Activity() {
    fun save() {
        val result = Intent()
        result.data = intent.data
        result.putExtra("param_landscape_updated", true)
        setResult(RESULT_OK, result)
        finish()
    }
}
