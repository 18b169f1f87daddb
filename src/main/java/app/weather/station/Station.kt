package app.weather.station

/** A weather station as the label shows it: its name and, where it has one, its code. */
class StationInfo(private val name: String, private val code: String?) {
    fun getName(): String = name

    fun getCode(): String? = code
}
