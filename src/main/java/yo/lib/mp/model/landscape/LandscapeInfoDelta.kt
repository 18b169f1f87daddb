package yo.lib.mp.model.landscape

/**
 * What changed in a landscape info: everything ([fullUpdate]), a plain [refresh], or the parts
 * [info] names (its village is non-null when the village changed).
 */
class LandscapeInfoDelta(
    val fullUpdate: Boolean = false,
    val refresh: Boolean = false,
    val info: Info? = null
) {
    class Info(val village: LandscapeInfo.Village? = null)
}
