/*
 * Boots MainWindow and the full activity and checks the readiness signals, stage setup, touch
 * forwarding, the crash report when weather is missing, and the stuck-launch report.
 * startStuckWindow points the location lookup at a loopback socket that never answers, so the
 * preload cannot finish and the one-minute report can be timed on the simulated clock. tearDown
 * disposes all started windows and closes that socket.
 */
package app.preload

import android.os.Looper
import android.view.MotionEvent
import app.main.fragment
import app.main.idle
import app.main.startMain
import java.net.InetAddress
import java.net.ServerSocket
import location.LocationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import reporting.CrashReporter
import rs.core.event.Event
import yo.core.options.LaunchOptions
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WindowBootTest {
    /**
     * Closed in tearDown, so the port is released and any request still waiting on it ends.
     */
    private var hangingServer: ServerSocket? = null

    @After
    fun tearDown() {
        disposeWindows()
        hangingServer?.close()
    }

    @Test
    fun bootsToReady() {
        // The lookup server is stopped at once, since London is already saved and selected.
        makeModel(london, selected = london.id).stop()
        val signals = ArrayList<String>()
        val win = startWindow()
        // The callbacks are added before the looper runs, and the list must show preReady strictly
        // before ready.
        win.onPreReady.addCallback { signals.add("preReady") }
        win.onReady.addCallback { signals.add("ready") }
        idleUntil("ready") { win.isReady() }
        assertEquals(listOf("preReady", "ready"), signals)
        assertTrue(win.isUiReady())
        assertEquals("App stage", win.stage.root.name)
        assertEquals(0, win.stage.root.backgroundColor)
        assertEquals("London", win.model.location.info!!.title)
        assertEquals(NativeLandscapeIds.VILLAGE, win.getScreen().getMainController().landscapeId)
        val waitScreen = win.stage.waitScreenController.screen
        assertFalse(waitScreen.isVisible)
        assertEquals(london.id, waitScreen.page!!.locationId)
        assertTrue(LaunchOptions.getLastLaunchTime() > 0)
    }

    @Test
    fun withTheWeatherServerStoppedTheAppBootsAndAReportFilesACrashReport() {
        // With weather null, startMain starts no weather server, so no provider weather ever
        // arrives.
        val fragment = startMain(weather = null).fragment
        fragment.showReportWeatherDialog()
        idle()
        // The first item of the report dialog is chosen, and the report then files exactly one
        // crash report.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertNull(fragment.win.model.getMomentModel().weather.getProviderWeather())
        assertEquals("provierWeather is null", CrashReporter.exceptions.single().message)
    }

    @Test
    fun glScreenForwardsTouchesUntilDisposed() {
        makeModel(london, selected = london.id).stop()
        val win = startWindow()
        idleUntil("ready") { win.isReady() }
        val presses = ArrayList<Event>()
        win.stage.onPointerDown.add { e: Event -> presses.add(e) }
        val glView = win.getScreen().getGlView()
        val down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 6f, 0)
        glView.dispatchTouchEvent(down)
        // A down and an up give one pointer-down event on the stage.
        glView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 5f, 6f, 0))
        assertEquals(1, presses.size)
        win.dispose()
        assertFalse(glView.renderer.isRunning)
        // After dispose the renderer has stopped, and the same down event no longer reaches the
        // stage.
        glView.dispatchTouchEvent(down)
        assertEquals(1, presses.size)
    }

    /** The location lookup never answers, so the launch hangs. */
    private fun startStuckWindow(): MainWindow {
        // "999" is not a known location, so the window must ask the lookup server for it.
        makeModel(selected = "999").stop()
        // Port 0 picks a free port. The socket queues the connection but nothing reads from it, so
        // the request hangs.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        hangingServer = socket
        System.setProperty(LocationServer.BASE_URL_PROPERTY, "http://localhost:" + socket.localPort + "/")
        val win = startWindow()
        // Runs the start work already queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
        return win
    }

    private fun stuckReports() = CrashReporter.exceptions.count { it.message == "Launch stuck" }

    @Test
    fun reportsStuckLaunchAfterOneMinute() {
        startStuckWindow()
        // At 59 s there is no report and at 61 s there is one, so the report fires at about one
        // minute. Another 120 s adds none, so it is filed only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(0, stuckReports())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, stuckReports())
        assertEquals(false, CrashReporter.properties["preloadTask.isFinished"])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(1, stuckReports())
    }

    @Test
    fun noStuckReportWhenANativeWindowInterrupts() {
        val win = startStuckWindow()
        // Opening a native window and then a fragment stop and start keeps the report from being
        // filed, even after 120 s.
        win.onNativeWindowOpen()
        win.onFragmentStop()
        win.onFragmentStart()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(0, stuckReports())
    }
}
