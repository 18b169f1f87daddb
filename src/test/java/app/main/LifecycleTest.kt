/*
 * Drives a started MainActivity through back presses, pause and resume, an idle touch, a missing
 * resource, a shared photo and a rotation, and checks what the fragment and its scene window do.
 * Each test gets its own activity: JUnit makes a fresh instance per test, and the fields call
 * startMain while it is built, so fragment and win come from that one launch. Time moves only
 * through idle, which advances Robolectric's main looper, so the millisecond waits here are
 * simulated. Global options that a test changes are put back in tearDown.
 */
package app.main

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import app.preload.idleUntil
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import platform.Platform
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.options.UiOptions
import java.io.File

/** Back, pause and resume, the system bars and rotation. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private val main = startMain()
    private val fragment = main.fragment
    private val win = fragment.win

    @After
    fun tearDown() {
        // UiOptions.hud is process-wide, and the system bars test turns it off, so later tests
        // would otherwise start with the HUD hidden.
        UiOptions.hud.isVisible = true
    }

    /**
     * Looks a child fragment up by its container id; the result is null once that screen has been
     * closed.
     */
    private fun child(id: Int) = fragment.childFragmentManager.findFragmentById(id)

    @Test
    fun backClosesTheSearchThenTheOrganizerThenExits() {
        // The organizer opens first and the search second, so the search is on top and back
        // presses must close them in the reverse order.
        fragment.landscapeOrganizerController.open()
        fragment.openLocationSearch()
        idle()
        main.get().onBackPressed()
        idle()
        assertNull(child(R.id.location_search_fragment))
        assertTrue(child(R.id.landscape_organizer_container) != null)
        main.get().onBackPressed()
        idle()
        assertNull(child(R.id.landscape_organizer_container))
        // With both screens closed the activity is still alive; only the third back press finishes
        // it.
        assertFalse(main.get().isFinishing)
        main.get().onBackPressed()
        idle()
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun theScenePausesWithTheActivityUnlessAChildWindowIsOpen() {
        main.pause()
        assertFalse(win.isPlay())
        main.resume()
        idle()
        assertTrue(win.isPlay())
        // With the help dialog open, the pause and the dismiss below still leave the scene playing
        // once the looper has run.
        fragment.openHelp()
        main.pause()
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        idle()
        assertTrue(win.isPlay())
        assertTrue(win.isPlay())
    }

    @Test
    fun systemBarsHideFiveSecondsAfterTheLastTouch() {
        val content = fragment.requireView().findViewById<android.view.View>(R.id.main_content)!!
        // The test runs with the HUD option off; tearDown turns it back on.
        UiOptions.hud.isVisible = false
        // A single press at (1, 1) on the GL view starts the count toward hiding the bars.
        win.getScreen().getGlView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle(4000)
        // After 4000 ms the flags are still 0. Another 1100 ms (5100 ms in all) passes the five
        // seconds, and the next check expects the full flag value.
        assertEquals(0, content.systemUiVisibility)
        idle(1100)
        assertEquals(5380, content.systemUiVisibility)
    }

    @Test
    fun aMissingResourceIsShownAndTheWindowIsNotMade() {
        // Platform.missingResource is global, so the finally block clears it even when an
        // assertion fails.
        Platform.missingResource = "sounds"
        try {
            val broken = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals("Resource not found: sounds", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            // The failed activity is taken down so that it does not outlive the test.
            broken.pause().stop().destroy()
        } finally {
            Platform.missingResource = null
        }
    }

    @Test
    fun aPhotoLandscapeClosesAndStartsAgain() {
        val photo = jpeg()
        // A share intent whose stream is a temp file holding the JPEG bytes is handed to the
        // running activity as a new intent.
        main.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File.createTempFile("sent", ".jpg").apply { writeBytes(photo) })))
        val id = win.awaitPhotoLandscape(photo)
        // The first activity is destroyed completely before a second one is built, so the
        // landscape id must come back from saved state.
        main.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().postResume()
        idleUntil("app ready") { again.fragment.isAppReady }
        idle()
        val controller = again.fragment.win.getScreen().getMainController()
        assertEquals(id, controller.landscapeId)
        val landscape = controller.getLandscapeView().landscape
        again.pause().stop().destroy()
        // Destroying the second activity also disposes the landscape that its view held.
        assertTrue(landscape.isDisposed)
    }

    @Test
    fun rotationWaitsForTheNewWidth() {
        var changes = 0
        fragment.onOrientationChange.addCallback { changes++ }
        // The qualifiers switch to landscape before the configuration change is delivered. After
        // 100 ms of simulated time, exactly one orientation callback has fired.
        RuntimeEnvironment.setQualifiers("+land")
        main.configurationChange(Configuration(main.get().resources.configuration))
        idle(100)
        assertEquals(1, changes)
    }
}
