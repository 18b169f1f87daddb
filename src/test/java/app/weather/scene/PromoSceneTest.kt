/*
 * Checks the promo scene that DebugFlags.promoScene turns on: it moves to the VILLAGE2 landscape
 * at a fixed village location and start time, then runs the clock fast. awaitClock waits first for
 * the clock to stand still and then for it to move, so that measurements start once the clock is
 * running. The tests measure the step per 16 ms frame at scale 1 and at 0.2, the holds at hours 14
 * and 23, and the debug weather that overrides the shown weather. tearDown resets the global
 * flags, scale and debug time and disposes the windows.
 */
package app.weather.scene

import android.os.Looper
import app.preload.disposeWindows
import app.preload.idleUntil
import app.preload.london
import app.preload.makeModel
import app.preload.startWindow
import debug.DebugFlags
import location.LocationInfo
import location.LocationInfoCollection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.TimeSettings
import time.TimeUtil
import weather.CurrentWeatherServer
import weather.WeatherRecord
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PromoSceneTest {
    /**
     * Its last argument, 3.0, matches the three-hour offset subtracted from the start time below.
     */
    private val village = LocationInfo("2640729", "Village", 51.7, -1.2, 3.0)
    private val weatherServer = CurrentWeatherServer()

    @After
    fun tearDown() {
        DebugFlags.promoScene = false
        TimeSettings.scale = 1f
        TimeUtil.setDebugTime(0)
        disposeWindows()
        weatherServer.stop()
    }

    @Test
    fun dayLapseRunsTheVillageClockFast() {
        makeModel(london, village, selected = london.id).stop()
        DebugFlags.promoScene = true
        val win = startWindow()
        idleUntil("village2 shown") { win.getScreen().getMainController().landscapeId == NativeLandscapeIds.VILLAGE2 }
        assertEquals("summer", win.model.getMomentModel().season.id)
        val location = win.model.location
        // The promo renames London's saved entry and gives the shown location its own title, while
        // resolving to the village.
        assertEquals("Деревня", LocationInfoCollection.find(london.id)!!.title)
        assertEquals(village.id, location.resolvedId)
        assertEquals("Лето в деревне", location.requireInfo().title)
        assertTrue(location.getDebug().forced)
        assertEquals("clear", location.weather.current.data.sky.id)

        // 2017-04-10 06:45 at the village (GMT+3), paused there until the clock starts.
        val moment = win.model.moment
        // 3 × 3 600 000 = 10 800 000 ms takes the village's local time back to UTC. The moment
        // must lie within one minute of that.
        val start = TimeUtil.toTime(2017, 4, 10, 6, 45, 0) - 3 * 3600000L
        assertTrue(moment.getTimeMs() - start in 0..60000)
        awaitClock(moment)
        // 3 model-min per real s ÷ scale, in whole minutes per 16 ms frame: 2 min a frame.
        val t0 = moment.getTimeMs()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160))
        // 160 ms is ten 16 ms frames, and 10 × 2 min × 60 000 = 1 200 000 ms.
        assertEquals(10 * 2 * 60000L, moment.getTimeMs() - t0)
    }

    @Test
    fun scaledDayLapseHoldsAt14AndStopsAt23() {
        makeModel(london, village, selected = london.id).stop()
        DebugFlags.promoScene = true
        TimeSettings.scale = 0.2f
        val moment = startWindow().model.moment
        awaitClock(moment)
        // The waits run on the wall clock; a frame's step is 2.88 / 0.2 = 14 whole minutes.
        val samples = arrayListOf(moment.getTimeMs())
        var after23 = 0
        // Sampling continues until 100 samples fall in hour 23, so the hold there is seen many
        // times over.
        while (after23 < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
            samples.add(moment.getTimeMs())
            if (TimeUtil.getHour(samples.last()) == 23) after23++
        }
        val steps = samples.zipWithNext { a, b -> b - a }
        // The clock either stands still or moves by exactly 840 000 ms (14 min) per frame.
        assertEquals(setOf(0L, 14 * 60000L), steps.toSet())
        val heldHours = samples.zipWithNext().filter { (a, b) -> a == b }.map { TimeUtil.getHour(it.first) }.toSet()
        // Standing still happens only in hours 14 and 23. A single distinct time in hour 23 shows
        // that the clock stops on reaching it and does not move on.
        assertEquals(setOf(14, 23), heldHours)
        assertEquals(1, samples.distinct().count { TimeUtil.getHour(it) == 23 })
    }

    @Test
    fun theSnowStepsDebugWeatherReachesTheVillageAndClears() {
        makeModel(london, village, selected = london.id).stop()
        weatherServer.current[village.id] = CurrentWeatherServer.Weather("rain", 0f)
        weatherServer.start()
        DebugFlags.promoScene = true
        val win = startWindow()
        val model = win.model.getMomentModel()
        awaitClock(model.moment)
        idleUntil("weather loaded") { model.weather.getProviderWeather()?.conditionId == "rain" }
        // The promo's forced clear weather stands in for the server's rain.
        val shown = win.getScreen().getMainController().getLandscapeView().context.weather.current
        // shown is read once and checked after each change, so the view's current weather must
        // update in that same object.
        assertEquals("no", shown.precipitation.mode)
        // The snow step (states 4 and 5) as the scene writes it.
        model.debugWeather.setWeather(WeatherRecord().apply { data.precipitation.mode = "snow" })
        model.debugWeather.apply()
        assertEquals("snow", shown.precipitation.mode)
        model.debugWeather.setWeather(null)
        model.debugWeather.apply()
        assertEquals("no", shown.precipitation.mode)
    }

    private fun awaitClock(moment: moment.Moment) {
        // A speed of 0 is the pause before the day lapse; the second wait returns at the first
        // frame on which the time moves.
        idleUntil("village shown") { moment.getSpeed() == 0f }
        val paused = moment.getTimeMs()
        idleUntil("clock running") { moment.getTimeMs() != paused }
    }
}
