package yo.lib.mp.model

import location.LocationInfoCollection
import location.LocationManager
import rs.core.event.Signal
import rs.core.task.Task
import startup.Startup
import yo.lib.mp.model.ad.AdModel
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManager
import yo.lib.mp.model.license.LicenseManager
import yo.lib.mp.model.radar.RadarModel

/** The app-wide model: options, locations and landscapes, read from storage by [loadTask]. */
object YoModel {
    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager()
    val options = Options()
    val licenseManager = LicenseManager()
    val remoteConfig = RemoteConfig()
    val ad = AdModel()
    val radar = RadarModel()

    /** Null in flavours without billing. */
    var billingController: BillingController? = BillingController()

    /** Reads the saved model; shared by every window, started by the first that needs it. */
    val loadTask: Task = object : Task() {
        override fun doStart() {
            load()
            done()
        }
    }.also { it.setName("YoModel.loadTask") }

    fun load() {
        Startup.init()
        LocationInfoCollection.load()
        LandscapeInfoCollection.load()
        locationManager.load()
    }

    /** App options; [onChange] tells of any change. */
    class Options {
        val onChange = Signal<Any?>()
        private val prefs get() = platform.Platform.getContext().getSharedPreferences("options", 0)

        fun isOngoingNotificationEnabled(): Boolean = prefs.getBoolean("ongoingNotification", false)
    }
}
