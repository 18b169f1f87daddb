/*
 * Checks that LandscapeIdReplacer.replaceLandscapeIds rewrites, by a predicate and a mapping, the
 * landscape ids of saved locations and of the location manager's geo location. It checks that the
 * changed location ids are announced once through LocationInfoCollection.onChange and the manager
 * once through its own onChange. Finally it checks that YoModel.load brings the new ids back.
 */
package replacer

import app.preload.london
import app.preload.makeModel
import app.preload.paris
import location.LocationInfo
import location.LocationInfoCollection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LandscapeIdReplacerTest {
    @Test
    fun replacesOnlyMatchingIdsAndAppliesCollectionAndManager() {
        val rome = LocationInfo("3169070", "Rome", 41.9, 12.5)
        london.setLandscapeId("old.village")
        paris.setLandscapeId("com.yowindow.village")
        makeModel(london, paris, rome, home = london).stop()
        val manager = YoModel.locationManager
        manager.getGeoLocationInfo().setLandscapeId("old.beach")
        val saved = ArrayList<Set<String>>()
        LocationInfoCollection.onChange.add { ids: Set<String> -> saved.add(ids) }
        var managerApplied = 0
        manager.onChange.add { _: Unit -> managerApplied++ }

        // The predicate picks ids starting with "old." and the mapping swaps that prefix, so
        // "old.village" becomes "new.village". Paris's id and Rome's null id are left as they are.
        LandscapeIdReplacer().replaceLandscapeIds({ it.startsWith("old.") }, { "new." + it.removePrefix("old.") })

        assertEquals("new.village", LocationInfoCollection.find(london.id)!!.getLandscapeId())
        assertEquals("com.yowindow.village", LocationInfoCollection.find(paris.id)!!.getLandscapeId())
        assertEquals(null, LocationInfoCollection.find(rome.id)!!.getLandscapeId())
        assertEquals("new.beach", manager.getGeoLocationInfo().getLandscapeId())
        // Only London changed in the collection, so the single onChange carries a set of its id
        // alone; the geo location's change reaches only the manager's listener.
        assertEquals(listOf(setOf(london.id)), saved)
        assertEquals(1, managerApplied)
        // Reloading the model must give the same ids, so the replacement was stored and not only
        // held in memory.
        YoModel.load()
        assertEquals("new.village", LocationInfoCollection.find(london.id)!!.getLandscapeId())
        assertEquals("new.beach", manager.getGeoLocationInfo().getLandscapeId())
    }
}
