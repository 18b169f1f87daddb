/*
 * Shows a help dialog on the fragment's activity with translated title and message. Dismissing it
 * clears the dialog reference and dispatches onClose, unless dispose closed it.
 */
package help

import android.app.AlertDialog
import app.main.MainFragment
import i18n.Translations
import rs.core.event.Signal

/** The help popup over the scene; [getOnClose] fires when it closes. */
class HelpController(private val fragment: MainFragment) {
    private val onClose = Signal<Unit>()
    private var dialog: AlertDialog? = null

    fun getOnClose(): Signal<Unit> = onClose

    fun open() {
        dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle(Translations.get("Help"))
            .setMessage(Translations.get("Swipe the scene to move in time. Tap the location name to change the location."))
            .setPositiveButton("OK", null)
            .setOnDismissListener {
                dialog = null
                onClose.dispatch()
            }
            .show()
    }

    fun dispose() {
        // The listener is removed first so that a close from dispose does not dispatch onClose.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}
