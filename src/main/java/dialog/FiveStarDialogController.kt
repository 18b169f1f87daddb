package dialog

import android.app.AlertDialog
import app.main.MainFragment
import i18n.Translations
import yo.lib.mp.model.YoModelHelper

/**
 * Asks for a rating from 1 to 5 stars. A rating of at least the minimum goes on to the store's
 * rate page; a lower one is only thanked.
 */
class FiveStarDialogController(private val fragment: MainFragment) {
    private var minStars = 5
    private var dialog: AlertDialog? = null

    fun setMinStars(value: Int) {
        minStars = value
    }

    fun show() {
        val activity = fragment.requireActivity()
        val items = arrayOf("1", "2", "3", "4", "5")
        dialog = AlertDialog.Builder(activity)
            .setTitle(Translations.get("Rate the app"))
            .setItems(items) { _, which -> onRated(which + 1) }
            .show()
    }

    private fun onRated(stars: Int) {
        val activity = fragment.activity ?: return
        if (stars >= minStars) {
            YoModelHelper.openStoreRatePage(activity)
            return
        }
        AlertDialog.Builder(activity).setMessage(Translations.get("Thank you!")).setPositiveButton("OK", null).show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
