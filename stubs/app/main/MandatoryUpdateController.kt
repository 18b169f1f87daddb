// Stand-in for the store's in-app update service: there is no store to ask, so every check ends
// with an error and the store page is the way to update.
package app.main

import android.app.AlertDialog
import i18n.Translations
import rs.core.RsError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

class MandatoryUpdateController(private val fragment: MainFragment) {
    /** Mode 0 is an optional check, 1 a mandatory update; [callback] gets the error, if any. */
    fun check(mode: Int, callback: (RsError?) -> Unit) {
        callback(RsError("In-app updates are not available"))
    }

    /** The update flow (request code 18) ended; a cancelled mandatory update still requires one. */
    fun onActivityResult(resultCode: Int) {
        if (resultCode != android.app.Activity.RESULT_OK && YoModel.remoteConfig.isMandatoryUpdateRequired) {
            showUpdateRequired(fragment)
        }
    }

    fun onResume() {}

    fun dispose() {}

    companion object {
        fun showUpdateRequired(fragment: MainFragment) {
            val activity = fragment.requireActivity()
            AlertDialog.Builder(activity)
                .setTitle(Translations.get("Update required"))
                .setMessage(Translations.get("Please update the app to continue."))
                .setPositiveButton(Translations.get("Update")) { _, _ -> YoModelHelper.openStoreRatePage(activity) }
                .show()
        }
    }
}
