// Stand-in for the radar service's capabilities download: no radar server here, the load only
// counts the requests.
package yo.lib.mp.model.radar

class RadarModel {
    var loadCount = 0
        private set

    fun load() {
        loadCount++
    }
}
