/*
 * Delivers intents to the already running main activity (its onNewIntent) and checks what each one
 * leads to. The outcome is a panel in the fragment, a started activity or permission request with
 * its request code, or a toast or dialog. deliver runs the new intent and then idles, so the
 * fragment's handling completes before the assertions. One test instead tears the activity down
 * and launches a new one with the intent.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import app.preload.idleUntil
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.LandscapeCardFragment
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.landscape.LandscapeServer
import yo.weather.ui.mp.WeatherAlertActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Intents that reach the running window (onNewIntent). */
@RunWith(RobolectricTestRunner::class)
class IntentsTest {
    /**
     * Each test instance starts its own activity, because JUnit creates a new instance per test.
     */
    private val main = startMain()
    private val fragment = main.fragment

    private val panel
        get() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)

    private fun deliver(intent: Intent) {
        main.newIntent(intent)
        idle()
    }

    /**
     * This is null when no dialog has been shown or the dialog has no message.
     */
    private fun latestDialogMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun landscapeUrlOpensItsCard() {
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse(LandscapeServer.baseUrl + "12345/landscape.yla")))
        // The card's id is the landscape URL without its file name. The comments URL, in the next
        // delivery, is kept whole.
        assertEquals(LandscapeServer.baseUrl + "12345", (panel as LandscapeCardFragment).landscapeId)
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse(LandscapeServer.baseUrl + "12345/comments")))
        assertEquals(LandscapeServer.baseUrl + "12345/comments", (panel as LandscapeCardFragment).commentsUrl)
    }

    @Test
    fun sentPhotoBecomesTheLandscapeAndAnUnreadableImageAsksForStorage() {
        val photo = File.createTempFile("sent", ".jpg")
        // The same bytes are written to the temporary file and later compared with the shown
        // landscape.
        val bytes = jpeg(photo)
        deliver(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        fragment.win.awaitPhotoLandscape(bytes)
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("file:///nowhere/photo.jpg")))
        val request = main.shadow.nextStartedActivityForResult
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.action)
        // A file that cannot be read leads to a storage permission request with request code 3.
        assertEquals(3, request.requestCode)
    }

    @Test
    fun viewWithNoPathOpensNothing() {
        // A VIEW intent with no data opens no panel and starts no activity.
        deliver(Intent(Intent.ACTION_VIEW))
        assertNull(panel)
        assertNull(main.shadow.nextStartedActivity)
    }

    @Test
    fun unreadableContentIsReported() {
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("content://nobody/file")))
        // A content URI that no provider serves ends in the load-error toast.
        assertEquals("Landscape load error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLandscapeFileSharedByAnotherAppIsShown() {
        val file = Uri.parse("content://files/inbox/12/lighthouse.yla")
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("manifest.json"))
            // The zip holds only a manifest naming the landscape with a default view.
            it.write("""{"name": "Lighthouse", "views": {"default": {}}}""".toByteArray())
        }
        shadowOf(main.get().contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream(zip.toByteArray()) }
        deliver(Intent(Intent.ACTION_VIEW, file))
        // The folder result is handed back before the landscape is shown. Its id is then the
        // content URI string.
        main.returnFromChild(Activity.RESULT_OK, Intent().setData(Uri.parse("content://storage/tree/landscapes")))
        idleUntil("landscape shown") { fragment.win.getScreen().getMainController().landscapeId == file.toString() }
    }

    @Test
    fun aBadTimeInTheIntentIsReported() {
        deliver(Intent(Intent.ACTION_MAIN).putExtra("gmtTime", "noon"))
        // A gmtTime that is not a valid time gives the same load-error toast, shown for a short
        // duration.
        assertEquals("Landscape load error", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun alarmRingsOverTheLockScreenAndBackStopsIt() {
        deliver(Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").putExtra("alarmId", 3))
        // The alarm shows over the lock screen, and back both dismisses its dialog and clears that
        // flag.
        assertTrue(main.get().isShowWhenLocked())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        main.get().onBackPressed()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(main.get().isShowWhenLocked())
    }

    @Test
    fun viewAlarmOpensTheAlarmList() {
        deliver(Intent("com.trigg.alarmclock.ACTION_VIEW_ALARM"))
        assertEquals(AlarmListActivity::class.java.name, main.shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun newLandscapesOpenTheOrganizer() {
        // The intent opens the organizer panel in the running window.
        deliver(Intent("yo.activity.ACTION_NEW_LANDSCAPES"))
        assertTrue(panel is LandscapeOrganizerFragment)
    }

    @Test
    fun newLandscapesAtLaunchOpenTheOrganizer() {
        // The running activity is destroyed first, so the intent arrives at launch rather than
        // through onNewIntent.
        main.pause().stop().destroy()
        val launched = launchMain(Intent("yo.activity.ACTION_NEW_LANDSCAPES"))
        idle()
        assertTrue(launched.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) is LandscapeOrganizerFragment)
    }

    @Test
    fun alertNotificationOpensTheAlert() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra(NotificationIntents.EXTRA_TYPE, NotificationIntents.TYPE_WEATHER_ALERT)
        deliver(intent.putExtra("abstractId", "home").putExtra("alertIds", arrayOf("a1")))
        // The notification's type extra routes it to the alert screen, started for a result.
        assertEquals(WeatherAlertActivity::class.java.name, main.shadow.nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun permissionIntentsExplainWhyTheLocationIsNeeded() {
        deliver(Intent("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION"))
        assertTrue(latestDialogMessage()!!.contains("Wallpaper"))
        deliver(Intent("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION"))
        assertTrue(latestDialogMessage()!!.contains("Ongoing Notification"))
        // The ongoing-notification request also records that the permission was asked.
        assertTrue(Host.ongoingNotificationPermissionAsked)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = main.shadow.nextStartedActivityForResult
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.action)
        // Confirming the dialog starts the permission request with request code 2.
        assertEquals(2, request.requestCode)
    }
}
