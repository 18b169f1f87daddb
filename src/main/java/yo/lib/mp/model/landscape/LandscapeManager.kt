package yo.lib.mp.model.landscape

import yo.lib.mp.model.YoModel

/** Which landscape each location shows: its own choice, else the default; "#random" picks in turn. */
class LandscapeManager {
    val defaultLandscapeId = NativeLandscapeIds.VILLAGE
    val randomController = RandomLandscapeController()

    fun findLandscapeIdForLocationId(locationId: String): String =
        YoModel.locationManager.findInfo(locationId)?.getLandscapeId() ?: defaultLandscapeId

    fun resolveLandscapeId(landscapeId: String): String =
        if (landscapeId == RANDOM_ID) randomController.current else landscapeId

    companion object {
        const val RANDOM_ID = "#random"
    }
}

/** The "#random" landscape: the native landscapes shown in turn; each seen one gives way to the next. */
class RandomLandscapeController {
    private var index = 0

    val current: String get() = NativeLandscapeIds.ALL[index]

    fun seeCurrent() {
        index = (index + 1) % NativeLandscapeIds.ALL.size
    }
}

/** The landscapes this app builds itself (the village). */
object NativeLandscapeIds {
    const val VILLAGE = "com.yowindow.village"
    const val VILLAGE2 = "com.yowindow.village2"
    val ALL = listOf(VILLAGE, VILLAGE2)

    fun isNative(id: String): Boolean = id in ALL

    fun find(id: String): String? = id.takeIf { isNative(it) }
}
