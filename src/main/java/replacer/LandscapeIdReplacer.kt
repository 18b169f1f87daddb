/*
 * Rewrites landscape ids that match a condition, first in every location and then in the
 * geolocation info. It saves each changed info and then applies both stores once at the end.
 */
package replacer

import location.LocationInfoCollection
import rs.core.p
import thread.ThreadCheck
import yo.lib.mp.model.YoModel

class LandscapeIdReplacer {

    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        ThreadCheck.assertThread()
        for (entry in LocationInfoCollection.getAll().entries) {
            val info = entry.value
            val landscapeId = info.getLandscapeId()
            // replace is called only for non-null ids that the condition accepts. All other ids
            // are left unchanged.
            if (landscapeId == null || !condition(landscapeId)) continue
            val resultingId = replace(landscapeId)

            p("LandscapeIdReplacer", "replace: location landscapeId $landscapeId with $resultingId")
            info.setLandscapeId(resultingId)
            info.apply()
        }
        val locationManager = YoModel.locationManager
        val geoLocation = locationManager.getGeoLocationInfo()
        val landscapeId = geoLocation.getLandscapeId()
        if (landscapeId != null && condition(landscapeId)) {
            val resultingId = replace(landscapeId)
            p("LandscapeIdReplacer", "replace: geolocation landscapeId $landscapeId with $resultingId")
            geoLocation.setLandscapeId(resultingId)
            geoLocation.apply()
        }

        // Both stores are applied even when no id matched.
        LocationInfoCollection.apply()
        locationManager.apply()
    }

}
