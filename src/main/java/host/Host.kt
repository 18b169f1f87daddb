package host

import alarm.AlarmEvent
import android.content.Context
import env.RsRunnable
import location.LocationManager
import platform.Platform
import rs.core.event.Signal
import sys.ReviewFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

/** The app process: its one-time start and the services the windows share. */
object Host {
    /** The ongoing notification has asked for the background location once. */
    var ongoingNotificationPermissionAsked = false
    val reviewFactory = ReviewFactory()
    private var isInitialized = false
    private var initError: Exception? = null
    private val locationService = LocationService()
    private val alarmWatcher = AlarmWatcher()

    /** The context is taken at each call; the rest runs once per process, a failure kept for the window to show. */
    fun init(context: Context) {
        Platform.init(context)
        if (isInitialized) {
            return
        }
        isInitialized = true
        try {
            YoModelHelper.initNetworking()
        } catch (e: Exception) {
            initError = e
        }
    }

    fun getInitError(): Exception? = initError

    fun getLocationService(): LocationService = locationService

    fun getAlarmWatcher(): AlarmWatcher = alarmWatcher

    /** Init is done when any window exists, so the job runs on the main thread's next pass. */
    fun postAfterInit(runnable: RsRunnable) {
        Platform.getHandler().post(runnable)
    }
}

class LocationService {
    fun getManager(): LocationManager = YoModel.locationManager
}

/** Passes a ringing alarm to the window while one is started ([isActive]). */
class AlarmWatcher {
    val onAlarm = Signal<AlarmEvent>()
    var isActive = false

    /** False when no window listens, so the caller opens one. */
    fun onAlarmFired(event: AlarmEvent): Boolean {
        if (!isActive) {
            return false
        }
        onAlarm.dispatch(event)
        return true
    }
}
