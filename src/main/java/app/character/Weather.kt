/*
 * Tracks whether the context's current precipitation is rain, refreshing isRaining on start and on
 * each weather change until dispose.
 */
package app.character

/** The village's weather effects: follows whether the context shows rain while started. */
class Weather(private val landscape: LandscapePart) {
    var isRaining = false
        private set
    private var started = false

    fun start() {
        started = true
        landscape.context.weather.onChange.add(::onWeatherChange)
        update()
    }

    fun dispose() {
        // Skips removing a listener that start never added, and makes repeated dispose calls
        // harmless.
        if (!started) return
        started = false
        landscape.context.weather.onChange.remove(::onWeatherChange)
    }

    private fun onWeatherChange(e: Any?) {
        update()
    }

    private fun update() {
        isRaining = landscape.context.weather.current.precipitation.isRain()
    }
}
