package weather

/** The weather report being made; [conditionId] is what the person reported. */
class WeatherReportState {
    var conditionId: String? = null

    companion object {
        val current = WeatherReportState()
    }
}
