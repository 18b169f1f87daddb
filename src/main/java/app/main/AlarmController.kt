/*
 * Shows a dialog for the ringing alarm that Back cannot cancel. Its Dismiss button and a handled
 * Back press both go through stop(), which clears the dialog and the alarm id and lifts the host
 * activity's show-when-locked state.
 */
package app.main

import alarm.AlarmEvent
import android.app.AlertDialog
import android.content.Intent
import i18n.Translations
import yo.activity.MainActivity

/** The ringing alarm: a prompt over the scene until the alarm is dismissed. */
class AlarmController(private val fragment: MainFragment) {
    private var dialog: AlertDialog? = null
    /**
     * Is -1 while no alarm rings. onAlarmStarted sets it and stop() resets it, but dispose()
     * leaves it as it is.
     */
    var ringingAlarmId = -1
        private set

    fun onAlarmStarted(event: AlarmEvent) {
        // A newly started alarm replaces the prompt of the one before it.
        dialog?.dismiss()
        ringingAlarmId = event.id
        dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle(Translations.get("Alarm"))
            .setPositiveButton(Translations.get("Dismiss")) { _, _ -> stop() }
            .setCancelable(false)
            .show()
    }

    /** A trigger intent names its alarm in extra "alarmId". */
    fun handleIntent(intent: Intent) {
        // If the "alarmId" extra is missing, the alarm starts with id -1.
        onAlarmStarted(AlarmEvent(intent.getIntExtra("alarmId", -1)))
    }

    fun onPause() {}

    fun onStop() {}

    /** Back dismisses a ringing alarm. */
    fun handleBack(): Boolean {
        if (dialog == null) {
            return false
        }
        stop()
        return true
    }

    private fun stop() {
        dialog?.dismiss()
        dialog = null
        ringingAlarmId = -1
        val activity = fragment.activity
        if (activity is MainActivity && activity.isShowWhenLocked()) {
            activity.clearShowWhenLocked()
        }
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
