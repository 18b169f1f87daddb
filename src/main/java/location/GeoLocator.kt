/*
 * Finds the device's position through the platform's network location provider and turns it into a
 * location record from the server. GeoLocator caches the last fix and keeps track of the listeners
 * still waiting, so they can be removed later. GeoLocationRequestTask posts a timeout, asks the
 * locator for a fix, then looks up the record for that latitude and longitude. If the timeout
 * comes first, it drops the pending listeners and finishes without a record.
 */
package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import platform.Platform
import rs.core.task.Task

/** The device's own position, from the platform location service. */
class GeoLocator {
    /**
     * Listeners still waiting for a fix; each one removes itself when its first fix arrives.
     */
    private val pending = ArrayList<LocationListener>()

    var lastPosition: EarthPosition? = null
        private set

    private val service
        get() = Platform.getContext().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    fun isPermitted(): Boolean =
        Platform.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isAvailable(): Boolean = service.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

    /** Forgets the cached position. */
    fun reset() {
        lastPosition = null
    }

    fun cancelPending() {
        pending.forEach { service.removeUpdates(it) }
        pending.clear()
    }

    /** Calls back with the cached position, or (always with [ignoreCache]) with the next fix. */
    fun request(ignoreCache: Boolean, callback: (EarthPosition) -> Unit) {
        val cached = lastPosition
        // With a cached fix, the callback runs before request returns and no listener is
        // registered.
        if (!ignoreCache && cached != null) {
            callback(cached)
            return
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: android.location.Location) {
                // Removing the listener on its first fix turns the continuous updates into a
                // single answer.
                service.removeUpdates(this)
                pending.remove(this)
                val position = EarthPosition(location.latitude, location.longitude)
                lastPosition = position
                callback(position)
            }
        }
        pending.add(listener)
        // Fixes are delivered on the main looper, the same thread that runs the task's timeout.
        service.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
    }
}

/**
 * Finds where the device is: a position fix, then the location there from the server. After
 * [timeoutMs] without an answer it finishes with no [locationInfo].
 */
class GeoLocationRequestTask(private val locator: GeoLocator) : Task() {
    var ignoreCache = false
    var timeoutMs = 5000L
    var locationInfo: LocationInfo? = null
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val onTimeout = Runnable {
        locator.cancelPending()
        done()
    }

    override fun doStart() {
        handler.postDelayed(onTimeout, timeoutMs)
        locator.request(ignoreCache) { position ->
            if (!isRunning) return@request
            val lookup = LocationLookupTask("geo?lat=" + position.getLatitude() + "&lon=" + position.getLongitude())
            lookup.onFinishSignal.once {
                locationInfo = lookup.locationInfo
                done()
            }
            lookup.start()
        }
    }

    override fun doFinish(e: rs.core.task.TaskEvent) {
        // Removes the timeout however the task ended, so it cannot fire afterwards.
        handler.removeCallbacks(onTimeout)
    }
}
