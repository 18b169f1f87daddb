package weatherreport

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import i18n.Translations
import weather.WeatherConditions
import weather.WeatherReportState
import yo.lib.mp.model.options.UserWeatherOptions

/**
 * Asks what the weather is now. Picking a condition sends it: [isSent] turns true and the dialog
 * closes. [onDismiss] hears the close; the report is counted after it, so it sees the earlier count.
 */
class ReportWeatherDialog : DialogFragment() {
    var onDismiss: DialogInterface.OnDismissListener? = null
    var isSent = false
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ids = WeatherConditions.ids
        val names = ids.map { WeatherConditions.getName(it) }.toTypedArray()
        return AlertDialog.Builder(activity)
            .setTitle(Translations.get("What is the weather now?"))
            .setItems(names) { _, which -> send(ids[which]) }
            .create()
    }

    private fun send(conditionId: String) {
        WeatherReportState.current.conditionId = conditionId
        isSent = true
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.onDismiss(dialog)
        if (isSent) {
            UserWeatherOptions.reportCount++
        }
    }
}
