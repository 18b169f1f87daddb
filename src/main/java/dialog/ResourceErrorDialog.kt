package dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import i18n.Translations

/** The app can't run because a part of it, named [name], failed to load. */
object ResourceErrorDialog {
    fun create(activity: Activity, name: String): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(Translations.get("Error"))
            .setMessage(Translations.get("Resource not found") + ": " + name)
            .setPositiveButton("OK") { _, _ -> activity.finish() }
            .create()
    }
}
