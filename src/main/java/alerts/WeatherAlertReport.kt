package alerts

class WeatherAlert(private val id: String) {
    fun getId(): String = id
}

/** The weather alerts in force for one location. */
class WeatherAlertReport(private val alerts: List<WeatherAlert>) {
    fun getAlerts(): List<WeatherAlert> = alerts
}
