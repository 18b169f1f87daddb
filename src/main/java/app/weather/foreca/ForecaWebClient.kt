/*
 * Wraps a Retrofit service for a weather radar backend, built once in the constructor with lenient
 * JSON and the shared HTTP client. authenticate returns the cached provider's data when one is
 * set, and otherwise makes a blocking login call and parses the JSON body. getTile makes a
 * blocking download and returns the tile bytes on success, an empty array for a 400 response and
 * null for other failures. Both calls use execute, so they block the calling thread.
 */
package app.weather.foreca

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.io.IOException
import java.nio.charset.Charset
import logging.Logger
import network.HttpClients
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import parsing.JsonParser
import reporting.CrashReporter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import yo.lib.mp.model.radar.AuthenticationData

/**
 * baseUrl goes straight to Retrofit, which rejects a URL whose path does not end in a slash. A
 * null shared HTTP client makes construction fail with IllegalStateException.
 */
class ForecaWebClient(baseUrl: String) {
    private val service: ForecaService

    init {
        val json: Json = Json { configureJson(this) }
        val contentType = "application/json".toMediaType()
        val converterFactory = json.asConverterFactory(contentType)
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(converterFactory)
            .client(checkNotNull(HttpClients.getClient()))
            .build()

        service = retrofit.create(ForecaService::class.java)
    }

    /**
     * When set, authenticate returns its provide() result without any network call;
     * setCachedAuth(null) restores the network path.
     */
    private var cachedAuth: AuthProvider? = null

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        val cached = cachedAuth
        if (cached != null) {
            return cached.provide()
        }

        val call = this.service.authenticate(login, password)

        checkNotNull(call)

        val response = call.execute()

        Logger.debug("ForecaRetrofitWebClient", "authenticate: resp code=" + response.code())

        // A missing body, an unparseable text and a result without an element all yield null. Only
        // the last case reports the parse error, and only when one exists.
        var body = response.body()
        if (body == null) return null

        val str = String(body.bytes(), Charset.forName("utf-8"))
        val data = JsonParser.tryParse(str)
        if (data == null) return null
        val jsonElement = data.element
        if (jsonElement == null) {
            val throwable = data.error
            if (throwable != null) {
                CrashReporter.report(throwable)
            }
            return null
        }

        return AuthenticationData.parseJson(jsonElement)
    }

    private fun bytesToString(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    // Reports a rejected request time; the tile itself is returned empty.
    @Throws(IOException::class)
    private fun handleTileError(request: Request, response: Response<*>): ByteArray {
        // Codes other than 400 skip reporting but still return an empty array.
        if (response.code() == 400) {
            val errorBody = response.errorBody()
            val errorBytes = errorBody?.bytes()
            val text = if (errorBytes != null) {
                bytesToString(errorBytes)
            } else {
                null
            }
            // Only a 400 whose text contains this phrase is logged and reported; other
            // 400s are silent.
            if (text != null && text.contains("Invalid date format")) {
                Logger.error("ForecaRetrofitWebClient", "handleTileErrorResponse: url=" + request.url + ", " + text)
                CrashReporter.report(IllegalArgumentException(text))
            }
        }
        return ByteArray(0)
    }

    @Throws(IOException::class)
    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, modelId: Int, authHeaderValue: String): ByteArray? {
        val call = this.service.getTile(z, x, y, requestTimeString, modelId, authHeaderValue)

        checkNotNull(call)

        Logger.debug("YoRadar::ForecaWebClient", "getTile: " + call.request().url)

        val response = call.execute()

        val str = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + modelId + "  " + requestTimeString
        Logger.debug("YoRadar::ForecaWebClient", "getTile: resp code=" + response.code() + " for " + str)

        var body = response.body()
        // Failure covers both non-2xx codes and a 2xx response with no body. Only the 400 path
        // returns an empty array; every other failure returns null.
        if (!response.isSuccessful || body == null) {
            if (response.code() == 400) {
                return handleTileError(call.request(), response)
            }
            body = response.errorBody()
            Logger.debug("YoRadar::ForecaWebClient", "getTile: error=" + (body ?: ""))
            return null
        }

        return body.bytes()
    }

    fun setCachedAuth(value: AuthProvider?) {
        cachedAuth = value
    }

    private companion object {
        fun configureJson(json: JsonBuilder) {
            // Unknown keys are skipped and loosely formatted JSON is accepted, so extra or relaxed
            // fields in responses do not fail conversion.
            json.ignoreUnknownKeys = true
            json.isLenient = true
        }
    }
}
