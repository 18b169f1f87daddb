package weather

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Weather from [startTime] (GMT ms) on: the condition (one of [WeatherConditions.ids]), the sky, the
 * precipitation and the signed wind speed (m/s). JSON form: {"startTime": ms, "condition": id, "sky": id,
 * "precipitation": {"mode": "no"|"rain"|"snow", "probability": 0..1, "intensity": id}, "wind": {"speed": m/s}}.
 */
class WeatherRecord {
    var startTime = 0L
    var conditionId: String? = null
    val data = Data()

    fun readJson(json: JsonObject) {
        startTime = json["startTime"]?.jsonPrimitive?.longOrNull ?: 0L
        conditionId = json["condition"]?.jsonPrimitive?.content
        data.windSpeed = json["wind"]?.jsonObject?.get("speed")?.jsonPrimitive?.floatOrNull ?: 0f
        data.sky.setValue(json["sky"]?.jsonPrimitive?.content)
        val precipitation = json["precipitation"]?.jsonObject
        data.precipitation.mode = precipitation?.get("mode")?.jsonPrimitive?.content
        data.precipitation.probability = precipitation?.get("probability")?.jsonPrimitive?.floatOrNull
        data.precipitation.intensity = precipitation?.get("intensity")?.jsonPrimitive?.content
    }

    class Data {
        val sky = Sky()
        val precipitation = Precipitation()
        var windSpeed = 0f
    }

    class Sky {
        var id: String? = null

        fun setValue(value: String?) {
            id = value
        }
    }

    class Precipitation {
        var mode: String? = null
        var probability: Float? = null
        var intensity: String? = null
    }
}

/** The forecast: records in time order. JSON form: {"intervals": [record, ...]}. */
class Forecast {
    var records: List<WeatherRecord> = emptyList()
        private set

    fun readJson(json: JsonObject) {
        records = json["intervals"]?.jsonArray.orEmpty().map { WeatherRecord().apply { readJson(it.jsonObject) } }
    }
}

/** A location's weather: now, and the forecast. */
class LocationWeather {
    val current = WeatherRecord()
    val forecast = Forecast()
}
