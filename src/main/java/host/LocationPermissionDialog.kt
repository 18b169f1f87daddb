/*
 * Shows a message dialog with the text given to setText. Allow requests the foreground location
 * permissions, then asks for background access under the same request code only when all of them
 * come back granted. Any dismissal, by a button or by dismiss, dispatches onClose.
 */
package host

import android.app.AlertDialog
import android.Manifest
import android.content.pm.PackageManager
import compat.PermissionCallback
import i18n.Translations
import permissions.PermissionUiController
import rs.core.event.Signal
import util.LocationPermissions

/**
 * Explains why the location is needed, then asks for it: "Allow" requests the location
 * permissions under [requestCode], then background access.
 */
class LocationPermissionDialog(private val controller: PermissionUiController, private val requestCode: Int) {
    val onClose = Signal<Unit>()
    /**
     * Read only in show, so setText must come first; a later call does not change an open dialog.
     */
    private var text = ""
    private var dialog: AlertDialog? = null

    fun setText(text: String) {
        this.text = text
    }

    fun show() {
        val activity = controller.activity
        dialog = AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton(Translations.get("Allow")) { _, _ -> requestPermissions() }
            .setNegativeButton(Translations.get("Cancel"), null)
            .setOnDismissListener { onClose.dispatch() }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /** Background access can only be asked once the foreground location is granted. */
    private fun requestPermissions() {
        controller.request(requestCode, LocationPermissions.get(), object : PermissionCallback {
            override fun onResult(grantResults: IntArray) {
                // An empty result array counts as not granted; otherwise every entry must be
                // granted before background access is asked.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    val background = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    controller.request(requestCode, background, object : PermissionCallback {
                        override fun onResult(grantResults: IntArray) {}
                    })
                }
            }
        })
    }
}
