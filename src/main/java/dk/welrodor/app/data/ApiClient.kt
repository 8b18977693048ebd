/*
 * Sends calls to the server's api.php on the IO dispatcher, either as a JSON body with an action
 * field merged into the payload or as a multipart form carrying an image. Both paths read the base
 * URL and bearer token from the SessionStore at call time, so a changed URL or token applies from
 * the next request on. Every response body goes through parse. It turns unparsable or blank bodies
 * and ok:false replies into ApiException and returns the JSON object otherwise.
 */
package dk.welrodor.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP client for the Welrodor PHP API. POST JSON `{action,...}` → JSON `{ok:...}`. */
class ApiClient(val store: SessionStore) {
    /**
     * Decoding tolerates extra fields and loose syntax, while encoding leaves out null values and
     * default values.
     */
    val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; encodeDefaults = false }

    /**
     * A single client serves all calls of this instance; the read and write limits are longer than
     * the connect limit, which allows for slow replies and uploads.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .build()

    /** Run an API call. Returns the parsed JSON object, or throws [ApiException]. */
    suspend fun post(action: String, payload: JsonObject = JsonObject(emptyMap())): JsonObject =
        withContext(Dispatchers.IO) {
            // action is put first and the payload entries after it, so a payload key named
            // "action" replaces the action value.
            val body = buildJsonObject {
                put("action", action)
                payload.forEach { (k, v) -> put(k, v) }
            }
            // The Authorization header is added only when a token is stored.
            val req = Request.Builder()
                .url(store.baseUrl + "/api.php")
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .apply { store.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            // execute() blocks, which is why this runs on Dispatchers.IO, and use closes the
            // response. Network failures propagate as IOException rather than ApiException.
            http.newCall(req).execute().use { resp ->
                parse(resp.body?.string().orEmpty(), resp.code)
            }
        }

    /** Multipart upload of an image under field `image`. */
    suspend fun postMultipart(action: String, bytes: ByteArray, fileName: String, mimeType: String): JsonObject =
        withContext(Dispatchers.IO) {
            // Only the action and image parts are sent; unlike post, no other fields can be
            // attached.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", action)
                .addFormDataPart("image", fileName, bytes.toRequestBody(mimeType.toMediaType()))
                .build()
            val req = Request.Builder()
                .url(store.baseUrl + "/api.php")
                .post(body)
                .apply { store.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            http.newCall(req).execute().use { resp ->
                parse(resp.body?.string().orEmpty(), resp.code)
            }
        }

    private fun parse(text: String, status: Int): JsonObject {
        // A body that is not a JSON object becomes an ApiException. Blank text gets the
        // no-connection message, and any other text gets a message with the status, so an HTML
        // error page served with 500 yields "(500)".
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw ApiException(
                if (text.isBlank()) "Ingen forbindelse til serveren" else "Uventet svar fra serveren ($status)",
                status,
            )
        // Only an explicit ok:false fails. A missing ok, a non-boolean primitive or ok:true
        // passes, so the HTTP status alone never raises when the body is a JSON object.
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull == false) {
            // unauthorized is set only by an explicit unauthorized:true, and a missing error text
            // falls back to a generic message.
            throw ApiException(
                message = obj["error"]?.jsonPrimitive?.contentOrNull ?: "Ukendt fejl",
                status = status,
                unauthorized = obj["unauthorized"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }
        return obj
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
