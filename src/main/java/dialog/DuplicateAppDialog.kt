package dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import i18n.Translations

/** Shown when the other edition of the app is installed too. */
object DuplicateAppDialog {
    fun create(activity: Activity): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage(Translations.get("Another edition of the app is installed. Please remove one of them."))
            .setPositiveButton("OK", null)
            .create()
    }
}
