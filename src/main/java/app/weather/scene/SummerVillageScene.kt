/*
 * Summer village promo scene. Its swipe fixes the debug clock to an early-morning time, loads
 * promo current and forecast weather from assets into the location, and forces that debug weather.
 * Each tick then steps a small state machine timed in milliseconds scaled by TimeSettings.scale.
 * It waits, runs the day forward with a one-time pause once the hour reaches 14, and finishes the
 * script after the hour reaches 23.
 */
package app.weather.scene

import platform.Platform
import platform.TimeSettings
import rs.core.logDebug
import rs.core.thread.Threads
import time.TickEvent
import time.TimeUtil
import weather.WeatherRecord
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

class SummerVillageScene(
    host: SceneController,
) : SeasonScene(host) {
    private var state = 0
    private var stateStartMs: Long = 0
    private var eveningDone = false

    override fun prepare() {
    }

    override fun runSwipe(callback: () -> Unit) {
        val window = getWindow()
        val model = window.getModel()
        val location = model.getLocation()
        this.swipeId = "daySwipe"
        this.stateStartMs = Platform.now()
        this.eveningDone = false

        val momentModel = model.getMomentModel()
        val moment = momentModel.moment
        val speed = moment.getSpeed()

        // The fixed local time is shifted by the location's UTC offset: for an offset of 3 hours,
        // 10,800,000 ms are subtracted before the debug time is set.
        val timeData = TimeUtil.toTime(2017, 4, 10, 6, 45, 0)
        val utcOffsetMs = location.getTimeZone().getOffsetHours() * 3600000L
        val requestTime = (timeData - utcOffsetMs).toLong()
        TimeUtil.setDebugTime(requestTime)

        fun onSeasonReady() {
            moment.pause()
            val currentTimeMs = TimeUtil.now()


            val currentFileName = "currentVillagePromo"
            var currentJson = controller.loadWeatherJson(currentFileName)

            // Both asset documents pass through DebugWeatherUtil adjustments before reading. The
            // current one is adjusted against the current debug time, and the forecast against the
            // moment speed read before the landscape load.
            currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, currentTimeMs)

            location.weather.current.readJson(currentJson)


            val forecastFileName = "forecastVillagePromo"
            var forecastJson = controller.loadWeatherJson(forecastFileName)

            forecastJson = DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, speed)

            location.weather.forecast.readJson(forecastJson)

            // The debug flag is set before commit so that the committed location carries it.
            location.getDebug().forced = true
            location.commit()



            // State resets to 0 before the callback, so once ticking resumes the sequence starts
            // from its first step.
            state = 0
            callback.invoke()
        }

        loadLandscape("com.yowindow.village2", "summer", null) {
            onSeasonReady()
        }
    }

    override fun applySeasonLocation() {
        getWindow().getModel().getLocation().requireInfo().setName(controller.strings.text("village_summer"))
        val locationManager = YoModel.locationManager
        locationManager.invalidate()
        locationManager.apply()
    }

    override fun onTick(e: TickEvent) {
        super.onTick(e)
        // The animator clock's frame delta sets how far state 2 advances the day.
        updateState(controller.win.getView().getStageView().getAnimator().getTask().ticker.clock.deltaMs)
    }

    // Steps the promo sequence: wait, advance the day clock, optional snow, then finish.
    private fun updateState(frameMs: Float) {
        val window = controller.win
        val stepMs = Platform.now() - this.stateStartMs
        val momentModel = window.getModel().getMomentModel()
        val moment = momentModel.moment
        logDebug("state=" + this.state + ", stepMs=" + stepMs)

        if (this.state == 0) {
            this.state = 1
            this.stateStartMs = Platform.now()
            return
        }
        // After its 1500 ms pause, state 6 becomes 2 without returning, so the same tick also
        // advances time in state 2.
        if (this.state == 6) {
            if (stepMs < TimeSettings.scale * 1500.0) {
                return
            }
            this.state = 2
            this.stateStartMs = System.currentTimeMillis()
        }
        if (this.state == 4) {
            if (stepMs < TimeSettings.scale * 1500.0) {
                return
            }
            val snow = WeatherRecord()
            snow.data.sky.setValue("mostlyCloudy")

            // snow
            val snowRow = snow.data.precipitation
            snowRow.mode = "snow"
            snowRow.probability = null
            snowRow.intensity = "regular"
            val debugWeather = controller.win.getModel().getMomentModel().debugWeather
            debugWeather.setWeather(snow)
            debugWeather.apply()
            state = 5
            this.stateStartMs = System.currentTimeMillis()
            return
        }
        if (this.state == 5) {
            if (stepMs < TimeSettings.scale * 500.0) {
                return
            }
            val debugWeather = controller.win.getModel().getMomentModel().debugWeather
            debugWeather.setWeather(null)
            debugWeather.apply()
            state = 1
            this.stateStartMs = Platform.now()
            return
        }
        if (this.state == 1) {
            if (stepMs < 1000 * TimeSettings.scale) {
                return
            }
            state = 2
            this.stateStartMs = System.currentTimeMillis()
            return
        }
        if (this.state == 2) {
            val timeFlowSpeed = 3.0f
            // Minutes per frame are truncated to a whole number. frameMs 16 at scale 1 gives
            // 3*16/1000*60 = 2.88, so 2 minutes; frameMs 5 gives 0.9, so time does not move that
            // frame.
            val step = (timeFlowSpeed * frameMs / 1000.0f * 60 / TimeSettings.scale).toLong()
            val time = moment.getTimeMs() + step * 60000L
            moment.setTimeMs(time)
            moment.apply()
            momentModel.invalidate()
            momentModel.apply()
            // eveningDone limits the 14:00 pause to once per swipe. If a single step reaches hour
            // 23, the later check sets state 3 instead.
            if (TimeUtil.getHour(time) >= 14
                && !eveningDone
            ) {
                state = 6
                stateStartMs = System.currentTimeMillis()
                eveningDone = true
            }
            if (TimeUtil.getHour(time) >= 23) {
                state = 3
                stateStartMs = System.currentTimeMillis()
            }
            return
        }
        // State 3 waits 2000 ms scaled. After that wait, state 3 and any other unmatched state
        // finish the script and refresh the stage.
        if (this.state == 3 && stepMs < 2000 * TimeSettings.scale) {
            return
        }
        finish()
        window.getView().getStageView().refresh()
        Threads.main().getDeferrer().invalidate()
    }
}
