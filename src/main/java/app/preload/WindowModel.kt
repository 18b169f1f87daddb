package app.preload

import geo.Location
import moment.MomentModel
import yo.lib.mp.model.YoModel

/** What a window shows: its location and the moment there. */
class WindowModel {
    @get:JvmName("location")
    val location = Location(YoModel.locationManager)
    fun getLocation(): Location = location

    private val momentModel = MomentModel(location)
    fun getMomentModel(): MomentModel = momentModel
    fun getWeatherContext(): MomentModel = momentModel

    val moment get() = momentModel.moment

    /** Re-resolves the location: the home or the record may have changed meanwhile. */
    fun invalidate() {
        location.id?.let { location.select(it) {} }
    }
}
