/*
 * Opens the settings screen from MainFragment, comes back from it with a numeric action as the
 * result code, and checks what that action starts or shows. runSettingsAction also checks that
 * settings went out as request 19 to SettingsActivity, so every test fails at that step if that
 * launch changes. Results are read from Robolectric's queue of started activities, the latest
 * alert dialog, the fragment manager and the Analytics event list. DebugFlags.isDebug is global
 * and is reset after each test.
 */
package app.main

import android.app.AlertDialog
import android.content.Intent
import debug.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import reporting.Analytics
import store.SubscriptionActivity
import yo.host.ui.options.SettingsActivity
import weatherreport.ReportWeatherDialog

/** The settings screen (request 19) returns an action; the fragment runs it once resumed. */
@RunWith(RobolectricTestRunner::class)
class SettingsActionsTest {
    private val main = startMain()
    private val activity = main.get()

    @After
    fun tearDown() {
        DebugFlags.isDebug = false
    }

    private fun runSettingsAction(action: Int) {
        main.fragment.openOptionsActivity()
        // returnFromChild takes the settings launch off the queue, pauses, delivers the action as
        // the result code, then resumes and idles, which is when the fragment runs the action.
        val started = main.returnFromChild(action)
        assertEquals(19, started.requestCode)
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
    }

    private fun latestDialogMessage(): String? {
        // Returns null when no dialog has been shown in the test at all.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return null
        return shadowOf(dialog).message?.toString()
    }

    @Test
    fun subscriptionOpensTheStoreScreenAndItsCloseResumesTheScene() {
        runSettingsAction(1)
        // Action 1 must start SubscriptionActivity as request 23.
        val store = main.shadow.nextStartedActivityForResult
        assertEquals(23, store.requestCode)
        assertEquals(SubscriptionActivity::class.java.name, store.intent.component!!.className)
        // The scene stays stopped while the store screen is open.
        assertFalse(main.fragment.win.isPlay())
        main.pause()
        // The store closes with a cancelled result and no data; the scene plays again only after
        // the resume and an idle.
        main.shadow.receiveResult(store.intent, android.app.Activity.RESULT_CANCELED, null)
        main.resume()
        idle()
        assertTrue(main.fragment.win.isPlay())
    }

    @Test
    fun tvDiagnosticsShowTheDeviceProfile() {
        // The diagnostics dialog is only expected with the debug flag on.
        DebugFlags.isDebug = true
        runSettingsAction(5)
        assertTrue(latestDialogMessage()!!.startsWith("DeviceProfile.isTv=false"))
    }

    @Test
    fun liveWallpaperAsksForTheAppsWallpaper() {
        runSettingsAction(7)
        val intent = main.shadow.nextStartedActivity
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.action)
    }

    @Test
    fun liveWallpaperWithNoPickerShowsTheError() {
        // With checkActivities on, Robolectric throws when no activity handles a started intent,
        // so the picker cannot open and the fragment's error dialog must appear.
        shadowOf(activity.application).checkActivities(true)
        main.fragment.openWallpaperPicker()
        assertEquals("Live wallpaper error", latestDialogMessage())
    }

    @Test
    fun consentChangesNothingVisible() {
        runSettingsAction(8)
        // Each nextStartedActivity call takes one entry off the queue, and the sequence stops at
        // null. The list therefore holds every launch, and only the settings screen itself may be
        // in it.
        val started = generateSequence { main.shadow.nextStartedActivity }.map { it.component?.className }.toList()
        assertEquals(listOf(SettingsActivity::class.java.name), started)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun updateWithNoStoreServiceOpensTheStorePage() {
        runSettingsAction(9)
        val intent = main.shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=yo.app", intent.dataString)
    }

    @Test
    fun rateLogsAndOpensTheStorePage() {
        runSettingsAction(10)
        // The last "action" event in Analytics must carry the name "settings".
        assertEquals("settings", Analytics.events.last { it.first == "action" }.second!!["name"])
        assertEquals("market://details?id=yo.app", main.shadow.nextStartedActivity.dataString)
    }

    @Test
    fun reportWeatherOpensTheReportDialog() {
        runSettingsAction(11)
        // The report dialog is looked up by tag in the activity's fragment manager, not in the
        // fragment's children.
        assertNotNull(activity.fragmentManager.findFragmentByTag("send_weather_dialog") as ReportWeatherDialog?)
    }
}
