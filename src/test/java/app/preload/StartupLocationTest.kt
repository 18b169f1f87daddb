/*
 * Checks which location a freshly started MainWindow opens and what it stores in the location
 * manager, across launch ids, window roles, first-launch geolocation, the IP lookup fallback and
 * the time since the last launch. Each case builds its own model with makeModel and runs inside
 * use, so its windows are disposed and its lookup server stopped before the next case. shownTitle
 * waits until the window has location info and returns its title.
 */
package app.preload

import android.Manifest
import android.content.Context
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reporting.Analytics
import yo.core.options.LaunchOptions
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class StartupLocationTest {
    /**
     * A getter, so each read takes the manager from YoModel as it is now rather than keeping one
     * from before makeModel reloaded the model.
     */
    private val manager get() = YoModel.locationManager

    private fun MainWindow.shownTitle(): String {
        idleUntil("location shown") { model.location.info != null }
        return model.location.info!!.title
    }

    @Test
    fun launchIdOpensItsLocation() {
        makeModel(london, home = paris).use {
            val win = startWindow(launchId = london.id)
            assertEquals("London", win.shownTitle())
            assertEquals(london.id, manager.fixedLocationId)
            assertEquals(false, manager.isLocationFixed)
        }
        // An id that is not saved still opens, through the lookup server, and becomes the selected
        // location.
        makeModel(london, selected = london.id).use {
            assertEquals("Paris", startWindow(launchId = paris.id).shownTitle())
            assertEquals(paris.id, manager.selectedLocationId)
        }
        // An id the server does not know falls back to the selected London.
        makeModel(london, selected = london.id).use {
            assertEquals("London", startWindow(launchId = "404").shownTitle())
        }
        // With nothing saved, a launch id starting with # that is not "#home" makes startWindow
        // throw.
        makeModel().use {
            assertThrows(IllegalStateException::class.java) { startWindow(launchId = "#nowhere") }
        }
    }

    @Test
    fun roleTwoIsFixedAtHome() {
        makeModel(london, selected = london.id).use {
            // Role 2 fixes the window at "#home" even though London is selected.
            startWindow(role = 2)
            assertEquals("#home", manager.fixedLocationId)
            assertEquals(true, manager.isLocationFixed)
        }
    }

    @Test
    fun firstLaunchFindsTheHomeByGeolocation() {
        makeModel().use {
            // The permission and an enabled network provider make geolocation available; the
            // simulated fix at 48.9, 2.3 lies near the server's Paris entry (48.85, 2.35).
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            val service = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(service).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            val win = startWindow()
            val fix = android.location.Location(LocationManager.NETWORK_PROVIDER)
            fix.latitude = 48.9
            fix.longitude = 2.3
            shadowOf(service).simulateLocation(fix)
            assertEquals("Paris", win.shownTitle())
            assertEquals(paris.id, manager.fixedHome)
            val names = Analytics.events.map { it.first }
            // The exact list, in order, so an extra or reordered Analytics event fails the test.
            assertEquals(listOf("on_first_location_known", "geo_location_found", "geo_location_result", "geo_location_enabled"), names)
        }
    }

    @Test
    fun firstLaunchWithoutGeolocationOpensTheDefaultHomeAndWaitsForTheIpLookup() {
        makeModel().use { server ->
            server.ipLocationId = paris.id
            val win = startWindow(role = 3)
            assertTrue(Analytics.events.any { it.first == "geo_location_not_found" })
            assertEquals("London", win.shownTitle())
            idleUntil("ready") { win.isReady() }
            assertEquals(paris.id, manager.getHomeId())
        }
    }

    @Test
    fun aStaleLaunchOpensTheHome() {
        makeModel(london, selected = london.id).use {
            // 121 s since the last launch opens "#home" and fixes London, while 60 s keeps the
            // selected London, so the cut-off lies between the two.
            LaunchOptions.setLastLaunchTime(System.currentTimeMillis() - 121_000)
            assertEquals("#home", startWindow().getPreloadTask().locationId)
            assertEquals(london.id, manager.fixedLocationId)
        }
        makeModel(london, selected = london.id).use {
            LaunchOptions.setLastLaunchTime(System.currentTimeMillis() - 60_000)
            assertEquals(london.id, startWindow().getPreloadTask().locationId)
        }
    }
}
