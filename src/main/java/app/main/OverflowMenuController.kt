/*
 * Opens the alarm list from the fragment's activity, passing null.
 */
package app.main

import yo.host.ui.alarm.AlarmListActivity

/** The main menu. */
class OverflowMenuController(private val fragment: MainFragment) {
    fun openAlarms() {
        AlarmListActivity.open(fragment.requireActivity(), null)
    }

    fun dispose() {}
}
