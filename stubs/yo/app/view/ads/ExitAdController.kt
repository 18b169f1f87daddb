// Stand-in for the exit interstitial ad: no ad network here, the dialog shows a plain exit
// prompt instead of an ad and exits when confirmed.
package yo.app.view.ads

import android.app.AlertDialog
import app.main.MainFragment
import i18n.Translations
import yo.activity.MainActivity

class ExitAdController(private val fragment: MainFragment) {
    private var dialog: AlertDialog? = null

    fun start() {}

    fun openDialog() {
        val activity = fragment.requireActivity()
        dialog = AlertDialog.Builder(activity)
            .setMessage(Translations.get("Exit?"))
            .setPositiveButton("OK") { _, _ -> (activity as MainActivity).exit() }
            .setNegativeButton(Translations.get("Cancel"), null)
            .show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
