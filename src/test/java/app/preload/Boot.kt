/*
 * Test helpers that set up the location model and start MainWindow instances without an activity.
 * makeModel wipes the stored preferences, starts a lookup server that knows London and Paris,
 * writes the saved locations, the selection and the home, and reloads the model so that a window
 * reads them as a fresh start would. startWindow builds a window on a plain Fragment and
 * FrameLayouts, records it and starts its load task. disposeWindows, run by use or by a test's
 * tearDown, disposes every recorded window. idleUntil is the polling wait the tests share.
 */
package app.preload

import android.app.Fragment
import android.os.Looper
import android.widget.FrameLayout
import app.main.MainActivityInput
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationLookupServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.Platform
import reporting.Analytics
import reporting.CrashReporter
import yo.lib.mp.model.YoModel
import java.time.Duration

val london = LocationInfo("2643743", "London", 51.5, -0.12)
val paris = LocationInfo("2988507", "Paris", 48.85, 2.35)

/** The lookup server with London and Paris, and a model the test makes: [saved] locations, [selected]. */
fun makeModel(vararg saved: LocationInfo, selected: String = "#home", home: LocationInfo? = null): LocationLookupServer {
    val context = RuntimeEnvironment.getApplication()
    Platform.init(context)
    // Mode 0 is Context.MODE_PRIVATE. Clearing these three preference files before the first load
    // makes the model start empty.
    listOf("locations", "locationManager", "launch").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
    YoModel.load()
    Analytics.events.clear()
    CrashReporter.exceptions.clear()
    val server = LocationLookupServer()
    server.locations[london.id] = london
    server.locations[paris.id] = paris
    server.start()
    // Each saved location is put into the collection, which is written once, after the loop.
    saved.forEach { LocationInfoCollection.put(it) }
    LocationInfoCollection.apply()
    val manager = YoModel.locationManager
    manager.selectedLocationId = selected
    manager.setLocationInfo(home)
    manager.save()
    // The second load makes the model read the selection and home from storage rather than keep
    // the values set in memory.
    YoModel.load()
    return server
}

/**
 * Every window from startWindow, across tests, until disposeWindows empties it.
 */
private val windows = ArrayList<MainWindow>()

/** Disposes the windows started so far, so that nothing of theirs runs on. */
fun disposeWindows() {
    windows.forEach { it.dispose() }
    windows.clear()
}

/**
 * The finally block disposes the windows and stops the server even when the block throws or an
 * assertion fails.
 */
fun LocationLookupServer.use(block: (LocationLookupServer) -> Unit) {
    try {
        block(this)
    } finally {
        disposeWindows()
        stop()
    }
}

fun startWindow(role: Int = 1, launchId: String? = null): MainWindow {
    val context = RuntimeEnvironment.getApplication()
    val win = MainWindow(Fragment(), FrameLayout(context))
    win.setContainer(FrameLayout(context))
    win.role = role
    // The launch id goes in as the "locationId" extra; null leaves the window with no launch id.
    win.input = MainActivityInput().also {
        it.parse(android.content.Intent().putExtra("locationId", launchId))
    }
    // The window is recorded before starting, so it is disposed later even if start throws.
    windows.add(win)
    win.start()
    // The load task is started only after start(); the !! assumes start() has created it.
    win.getLoadTask()!!.start()
    return win
}

fun idleUntil(what: String, condition: () -> Boolean) {
    // Each round checks first, then runs 16 ms of simulated main-looper time and sleeps 2 ms of
    // real time so that background threads can progress. 500 rounds come to 8000 ms simulated, and
    // a final check fails with the message what.
    for (i in 0 until 500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(2)
    }
    assertTrue(what, condition())
}
