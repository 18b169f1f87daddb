package yo.lib.mp.model.options

object UserWeatherOptions {
    /** Weather reports sent so far. */
    var reportCount = 0L
}
