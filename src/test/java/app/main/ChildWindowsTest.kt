/*
 * Opens the windows the main fragment starts over the scene and checks both the request and what
 * the fragment does with the result. The windows covered are search, radar, alerts, weather
 * settings, share, the camera and photo picker, and the landscape and sky editors. A test triggers
 * a fragment method and hands back a result code and data through main.returnFromChild, which
 * returns the request that was started. It then checks that request's code, intent, component and
 * extras against the window model. Many tests also check that the scene plays again afterwards.
 * Location tests seed LocationInfoCollection or a lookup server first so that a query has results.
 */
package app.main

import alerts.WeatherAlert
import alerts.WeatherAlertReport
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import app.preload.idleUntil
import app.preload.paris
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationLookupServer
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
import reporting.CrashReporter
import weatherreport.ReportWeatherDialog
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.RadarActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import java.io.ByteArrayInputStream
import java.io.File

/** Screens and panels the fragment opens over the scene, and what their results do. */
@RunWith(RobolectricTestRunner::class)
class ChildWindowsTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own started activity.
     */
    private val main = startMain()
    private val fragment = main.fragment
    private val win = fragment.win

    /**
     * The search fragment is looked up on each read, so it is null once the search has closed.
     */
    private val search: LocationSearchFragment?
        get() = fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?

    private val panel
        get() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)

    /**
     * idle lets the fragment transaction run; the !! then fails the test if no search fragment was
     * added.
     */
    private fun openSearch(): LocationSearchFragment {
        fragment.openLocationSearch()
        idle()
        return search!!
    }

    @Test
    fun locationSearchOpensSelectsAndCloses() {
        // Putting London in the collection lets the query "lond" find it without a server.
        LocationInfoCollection.put(LocationInfo("2643743", "London", 51.5, -0.12))
        val controller = openSearch().getController()
        // The scene is paused while the search covers it.
        assertFalse(win.isPlay())
        controller.setQuery("lond")
        // single() fails unless the query gives exactly one result.
        controller.select(controller.resultIds.single())
        idle()
        assertNull(search)
        assertEquals("2643743", win.getModel().getLocation().getId())
        assertTrue(win.isPlay())
    }

    @Test
    fun thePickedLocationOpensAtTheNextLaunch() {
        LocationInfoCollection.put(paris)
        // The collection is applied before the search, so the selection starts from a saved state.
        LocationInfoCollection.apply()
        val controller = openSearch().getController()
        controller.setQuery("par")
        controller.select(controller.resultIds.single())
        idle()
        // The first activity is torn down before a new launch, so the location must come from
        // saved state.
        main.pause().stop().destroy()
        assertEquals(paris.id, launchMain().fragment.win.getModel().getLocation().getId())
    }

    @Test
    fun aPlaceOnlyTheLookupServerKnowsIsFoundSavedAndOpened() {
        // Only the lookup server knows Paris here, so the result and the title arrive
        // asynchronously; idleUntil waits for each.
        val server = LocationLookupServer()
        server.locations[paris.id] = paris
        server.start()
        try {
            val controller = openSearch().getController()
            controller.setQuery("par")
            idleUntil("Paris found") { controller.resultIds == listOf(paris.id) }
            controller.select(paris.id)
            idleUntil("Paris shown") { win.getModel().getLocation().getInfo()?.title == "Paris" }
            // The collection is reloaded before the lookup, so finding the title proves the place
            // was saved.
            LocationInfoCollection.load()
            assertEquals("Paris", LocationInfoCollection.find(paris.id)?.title)
        } finally {
            // The server is stopped in finally, so a failed wait does not leave it running.
            server.stop()
        }
    }

    @Test
    fun locationPropertiesAndSettingsComeBackToTheSearch() {
        val controller = openSearch().getController()
        controller.openLocationProperties("2643743")
        val properties = main.returnFromChild(Activity.RESULT_OK, Intent().putExtra("locationId", "2643743"))
        // Location properties use request code 21 and carry the locationId extra through.
        assertEquals(21, properties.requestCode)
        assertEquals(LocationPropertiesActivity::class.java.name, properties.intent.component!!.className)
        assertEquals("2643743", properties.intent.getStringExtra("locationId"))
        controller.openLocationSettings()
        val settings = main.returnFromChild(Activity.RESULT_CANCELED)
        // Location settings use request code 20. The search stays open after both return.
        assertEquals(20, settings.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertNotNull(search)
    }

    @Test
    fun radarGetsThePlaceOfTheLocation() {
        fragment.openRadarActivity()
        val started = main.returnFromChild(Activity.RESULT_CANCELED)
        assertEquals(RadarActivity::class.java.name, started.intent.component!!.className)
        val position = fragment.locationInfo.getEarthPosition()
        // The NaN default means a missing latitude extra fails the comparison.
        assertEquals(position.getLatitude(), started.intent.getDoubleExtra("latitude", Double.NaN), 0.0)
        assertEquals(win.getModel().getLocation().getId(), started.intent.getStringExtra("locationId"))
        assertTrue(win.isPlay())
    }

    @Test
    fun oneWeatherAlertOpensItselfAndSeveralOpenTheList() {
        fragment.openWeatherAlert("home", WeatherAlertReport(listOf(WeatherAlert("a1"))))
        // A single alert opens that alert by its id.
        val one = main.returnFromChild(Activity.RESULT_CANCELED).intent
        assertEquals(WeatherAlertActivity::class.java.name, one.component!!.className)
        assertEquals("a1", one.getStringExtra("alertId"))
        fragment.openWeatherAlert("home", WeatherAlertReport(listOf(WeatherAlert("a1"), WeatherAlert("a2"))))
        // Two alerts open the list instead, keyed by the location's abstract id.
        val list = main.returnFromChild(Activity.RESULT_CANCELED).intent
        assertEquals(WeatherAlertListActivity::class.java.name, list.component!!.className)
        assertEquals("home", list.getStringExtra("abstractId"))
    }

    @Test
    fun weatherSettingsReportButtonOpensTheReportAndCurrentSettingsReturn() {
        fragment.openWeatherSettings()
        // Result code 1 from the weather settings window leads to the report dialog under the tag
        // send_weather_dialog.
        main.returnFromChild(1)
        assertNotNull(main.get().fragmentManager.findFragmentByTag("send_weather_dialog") as ReportWeatherDialog?)
        fragment.openCurrentWeatherSettings()
        val started = main.returnFromChild(Activity.RESULT_OK, Intent())
        assertEquals(CurrentWeatherSettingsActivity::class.java.name, started.intent.component!!.className)
        assertTrue(win.isPlay())
    }

    @Test
    fun shareOffersTheWeatherText() {
        fragment.share()
        val chooser = main.shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text sits in the send intent wrapped inside the chooser, and ends with the
        // location title.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(fragment.locationInfo.title))
    }

    @Test
    fun aSentReportIsThankedOnce() {
        fragment.showReportWeatherDialog()
        // The dialog is requested twice before idle. Only the latest dialog is then clicked.
        fragment.showReportWeatherDialog()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(0)
        idle()
        assertEquals("Thank you!", win.getScreen().getMainController().createMessageAnimation().text)
    }

    @Test
    fun aReportMatchingTheServersWeatherIsConfirmedAndAnotherFixed() {
        // After the first report, one in four tells the result: report until one does.
        fun report(item: Int): String? {
            // Up to 60 reports are sent. The first report's own reply is not a result, so the loop
            // repeats until a reply carries one.
            for (i in 0 until 60) {
                fragment.showReportWeatherDialog()
                idle()
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
                idle()
                val text = win.getScreen().getMainController().createMessageAnimation().text
                // A result reply such as "Clear. Confirmed!" contains ". ", and a plain thank-you
                // does not.
                if (". " in text) return text
            }
            return null
        }
        // Item 0 matches the server's weather and is confirmed. Item 3 differs and is fixed as
        // rain.
        assertEquals("Clear. Confirmed!", report(0))
        assertEquals("Rain. Fixed!", report(3))
        // Neither report may record an exception.
        assertTrue(CrashReporter.exceptions.isEmpty())
    }

    @Test
    fun cameraPhotoGoesToTheWizardAndCancelOpensTheOrganizer() {
        val resolve = ResolveInfo()
        resolve.activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" }
        // Registering an activity for the capture intent makes the camera resolvable, so takePhoto
        // starts it.
        shadowOf(main.get().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolve)
        fragment.takePhoto()
        val camera = main.returnFromChild(Activity.RESULT_CANCELED)
        // The camera uses request code 26. Cancelling it opens the landscape organizer.
        assertEquals(26, camera.requestCode)
        assertTrue(panel is LandscapeOrganizerFragment)
        fragment.takePhoto()
        main.returnFromChild(Activity.RESULT_OK)
        // The camera wrote no photo: the wizard reports the load error.
        idleUntil("error shown") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Landscape load error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        fragment.takePhoto()
        // The pending request is peeked, not consumed, so its output URI can be read and a JPEG
        // written there before returnFromChild hands back the result.
        val output = main.shadow.peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = jpeg(File(output.path!!))
        main.returnFromChild(Activity.RESULT_OK)
        // The test waits until a landscape made from exactly those bytes is shown.
        win.awaitPhotoLandscape(photo)
    }

    @Test
    fun pickedPhotoBecomesTheLandscapeAndNoPhotoOpensTheOrganizer() {
        fragment.openPhotoPicker()
        val picker = main.returnFromChild(Activity.RESULT_CANCELED)
        // The picker uses request code 24 with ACTION_GET_CONTENT, and cancelling it opens the
        // organizer.
        assertEquals(24, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertTrue(panel is LandscapeOrganizerFragment)
        val photo = Uri.parse("content://media/external/images/media/7")
        val bytes = jpeg()
        // The content URI is served from the in-memory bytes, so awaitPhotoLandscape can compare
        // the shown photo with them.
        shadowOf(main.get().contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(bytes) }
        fragment.openPhotoPicker()
        main.returnFromChild(Activity.RESULT_OK, Intent().setData(photo))
        win.awaitPhotoLandscape(bytes)
    }

    @Test
    fun landscapeEditorResultSelectsTheLandscapeForTheLocationAndAsksForTheFolder() {
        LandscapeOrganizerFragment.openLandscapeEditor(fragment, Uri.parse("com.yowindow.village"), 22, Bundle.EMPTY)
        val data = Intent().setData(Uri.parse("com.yowindow.village")).putExtra("param_landscape_updated", true)
        // An OK result with the landscape URI and the updated flag marks the landscape as edited.
        main.returnFromChild(Activity.RESULT_OK, data)
        idle()
        assertEquals("com.yowindow.village", win.getModel().getLocation().getInfo()!!.getLandscapeId())
        assertEquals("true", Analytics.userProperties["photo_landscape_made"])
        // After selecting the landscape, the fragment asks for a document tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, main.shadow.nextStartedActivityForResult.intent.action)
    }

    @Test
    fun landscapeEditorResultWithNoDataChangesNothing() {
        val before = win.getModel().getLocation().getInfo()!!.getLandscapeId()
        LandscapeOrganizerFragment.openLandscapeEditor(fragment, Uri.parse("com.yowindow.village"), 22, Bundle.EMPTY)
        // An OK result with null data leaves the location's landscape as it was.
        main.returnFromChild(Activity.RESULT_OK, null)
        assertEquals(before, win.getModel().getLocation().getInfo()!!.getLandscapeId())
    }

    @Test
    fun theScenePlaysAgainAfterEachChildWindow() {
        LandscapeOrganizerFragment.openLandscapeEditor(fragment, Uri.parse("com.yowindow.village"), 22, Bundle.EMPTY)
        // Cancelling the landscape editor lets the scene play.
        main.returnFromChild(Activity.RESULT_CANCELED)
        assertTrue(win.isPlay())
        openSearch().getController().openLocationSettings()
        main.returnFromChild(Activity.RESULT_CANCELED)
        // Backing out of the search after settings return also resumes play.
        search!!.handleBack()
        idle()
        assertTrue(win.isPlay())
        openSearch()
        // The search is open when the activity is recreated, so it must come back restored and
        // close with back.
        main.recreate()
        idleUntil("app ready") { main.fragment.isAppReady }
        val restored = main.fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment
        restored.handleBack()
        idle()
        assertTrue(main.fragment.win.isPlay())
    }

    @Test
    fun skyEditorOpensOnTheSkyAndCallsBack() {
        var called = false
        fragment.openSkyEditor("com.yowindow.village") { called = true }
        val started = main.returnFromChild(Activity.RESULT_OK)
        // The sky editor uses request code 25 and opens on the screen named "sky".
        assertEquals(25, started.requestCode)
        assertEquals("sky", started.intent.getStringExtra("EXTRA_SCREEN"))
        assertTrue(called)
        // The callback runs and the fragment stays attached.
        assertFalse(fragment.isDestroyedOrDetached())
    }
}
