package weather

import i18n.Translations

/** The weather a provider reports; [conditionId] is one of [WeatherConditions.ids]. */
class ProviderWeather(val conditionId: String?)

/** The conditions a person can report. */
object WeatherConditions {
    private val names = linkedMapOf(
        "clear" to "Clear",
        "partlyCloudy" to "Partly cloudy",
        "overcast" to "Overcast",
        "rain" to "Rain",
        "snow" to "Snow",
        "thunderstorm" to "Thunderstorm",
        "fog" to "Fog",
    )

    val ids: List<String>
        get() = names.keys.toList()

    fun getName(conditionId: String): String = Translations.get(names[conditionId] ?: conditionId)

    /** The report confirms the provider when both name the same condition. */
    fun matches(conditionId: String, weather: ProviderWeather): Boolean = weather.conditionId == conditionId
}
