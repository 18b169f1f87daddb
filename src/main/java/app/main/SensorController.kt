/*
 * Registers for accelerometer readings in onStart and unregisters in onStop, copying the first
 * three values of each reading into gravity. On a device without an accelerometer, nothing
 * registers and gravity stays zero.
 */
package app.main

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Follows the device tilt (the accelerometer) while the window is started. */
class SensorController(private val fragment: MainFragment) {
    /** The last gravity reading, x, y and z in m/s². */
    val gravity = FloatArray(3)
    /**
     * Is non-null only while the listener is registered, so onStop and dispose do nothing when
     * onStart found no sensor.
     */
    private var sensorManager: SensorManager? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The same array is overwritten in place, so holders of gravity see new values without
            // re-reading it.
            event.values.copyInto(gravity, 0, 0, 3)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    fun onStart() {
        val manager = fragment.requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        sensorManager = manager
    }

    fun onStop() {
        sensorManager?.unregisterListener(listener)
        sensorManager = null
    }

    fun dispose() {
        onStop()
    }
}
