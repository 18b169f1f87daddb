package radarui

import android.os.Bundle

/** The radar map's start arguments: where to center and which location it shows. */
object RadarScreen {
    fun createArguments(latitude: Double, longitude: Double, locationId: String?): Bundle {
        val bundle = Bundle()
        bundle.putDouble("latitude", latitude)
        bundle.putDouble("longitude", longitude)
        bundle.putString("locationId", locationId)
        return bundle
    }
}
