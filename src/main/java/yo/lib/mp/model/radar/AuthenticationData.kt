package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The radar server's access token, as its login answer gives it. */
class AuthenticationData(val accessToken: String) {
    companion object {
        /** Null when the answer is not an object with an "access_token" string. */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val obj = json as? JsonObject ?: return null
            val token = obj["access_token"]?.jsonPrimitive?.contentOrNull ?: return null
            return AuthenticationData(token)
        }
    }
}
