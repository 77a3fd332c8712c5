/*
 * Turns a JSON request description into a blocking HTTP call to one fixed HTTPS host, but only
 * after allowed has matched the URL and method against a path table. It returns status, decoded
 * body and content type as a JSONObject. avatar does the same for JPEG downloads, gated by
 * avatarAllowed. Failed checks, size limits and redirect statuses all throw.
 */
package cn.soltalin.mike.android.data.api

import android.util.Base64
import cn.soltalin.mike.android.utils.UpgradePolicy
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONTokener
import retrofit2.Retrofit

class RetrofitClient {
    /**
     * Redirects are not followed, so a 3xx cannot move the call to a URL that allowed never
     * checked; request then rejects that status.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build()
    private val api = Retrofit.Builder().baseUrl("https://www.puzzle-api.example/").client(client).build().create(ApiService::class.java)
    /**
     * Reads url, method (default GET, upper-cased), optional headers and data from the payload.
     */
    fun request(payload: JSONObject): JSONObject {
        val url = payload.optString("url")
        val method = payload.optString("method", "GET").uppercase()
        require(allowed(url, method)) { "Blocked endpoint" }
        // This is an exact string match, so a URL spelled with :443 passes allowed but is not
        // daily. Daily calls drop caller headers, allow 1,600,000 bytes and skip the image branch.
        val daily = url == DAILY_URL
        val headers = mutableMapOf("Accept" to "application/json", "Accept-Encoding" to "identity")
        payload.optJSONObject("headers")?.let { values ->
            val allowedHeaders = setOf("authorization", "x-client-id", "x-device-id")
            // Names are matched against three headers case-insensitively and keep their given
            // case. Other names are dropped silently, while a value over 8192 chars or containing
            // CR or LF throws.
            values.keys().forEach { key -> if (!daily && key.lowercase() in allowedHeaders) {
                val value = values.optString(key); require(value.length <= 8192 && "\r" !in value && "\n" !in value); headers[key] = value } }
        }
        // Missing or JSON null data gives an empty body. Objects and arrays are serialized, and a
        // string is sent as its raw text.
        val data = if (payload.has("data") && !payload.isNull("data")) payload.get("data").toString() else ""
        val bytes = data.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES)
        val body = bytes.toRequestBody("application/json; charset=utf-8".toMediaType())
        // GET drops the built body; the other verbs send it, empty if there was no data.
        val response = when (method) { "GET" -> api.get(url, headers); "POST" -> api.post(url, headers, body); "PUT" -> api.put(url, headers, body); "PATCH" -> api.patch(url, headers, body); "DELETE" -> api.delete(url, headers, body); else -> error("Blocked method") }.execute()
        // Non-2xx codes still return their content via errorBody, and use closes it even when a
        // require below throws.
        return (response.body() ?: response.errorBody()).use { body ->
            require(response.code() !in 300..399) { "Blocked redirect" }
            val limit = if (daily) 1_600_000 else MAX_BYTES
            // An unknown length is -1 and passes here; the read loop enforces the real limit.
            require((body?.contentLength() ?: 0L) <= limit)
            val out = ByteArrayOutputStream()
            // The check runs before each write: 2,620,000 bytes already read plus an 8192-byte
            // chunk is 2,628,192, over MAX_BYTES (2,621,440), so it throws.
            body?.byteStream()?.use { input -> val buffer = ByteArray(8192); while (true) { val n = input.read(buffer); if (n == -1) break; require(out.size() + n <= limit); out.write(buffer, 0, n) } }
            val contentType = response.headers()["Content-Type"].orEmpty()
            val mime = contentType.substringBefore(';').lowercase()
            if (!daily && method == "GET" && mime in setOf("image/png", "image/jpeg", "image/webp")) {
                val data = "data:$mime;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                JSONObject().put("statusCode", response.code()).put("data", data).put("headers", JSONObject().put("content-type", mime))
            } else {
                // REPORT makes invalid UTF-8 throw rather than turn into replacement chars.
                val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(out.toByteArray())).toString()
                require(!daily || text.length <= 400_000)
                // Non-JSON text stays a string, and rawBody always holds the full decoded text.
                val value = if (text.isEmpty()) text else runCatching { JSONTokener(text).nextValue() }.getOrDefault(text)
                JSONObject().put("statusCode", response.code()).put("data", value).put("headers", JSONObject().put("content-type", contentType)).put("rawBody", text)
            }
        }
    }
    fun avatar(url: String): ByteArray {
        require(avatarAllowed(url, "GET")) { "Blocked avatar endpoint" }
        val response = api.get(url, mapOf("Accept" to "image/jpeg", "Accept-Encoding" to "identity")).execute()
        return (response.body() ?: response.errorBody()).use { body ->
            require(response.code() == 200 && body != null); require(response.headers()["Content-Type"].orEmpty().substringBefore(';').trim().lowercase() == "image/jpeg")
            require(body.contentLength() <= MAX_AVATAR_BYTES)
            val out = ByteArrayOutputStream(); body.byteStream().use { input -> val buffer = ByteArray(8192); while (true) { val n = input.read(buffer); if (n == -1) break; require(out.size() + n <= MAX_AVATAR_BYTES); out.write(buffer, 0, n) } }
            // The first three bytes must be FF D8 FF, the JPEG start-of-image signature, so a body
            // whose type header says JPEG but whose content is not is refused.
            out.toByteArray().also { require(it.size >= 3 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() && it[2] == 0xFF.toByte()) }
        }
    }
    companion object {
        const val DAILY_URL = "https://www.puzzle-api.example/mike/v1/daily-puzzles"
        private const val MAX_AVATAR_BYTES = 1048576
        private const val MAX_BYTES = 2621440
        /**
         * Any URI parse error gives false. The path must be the avatar prefix plus one 8-4-4-4-12
         * hex ID, with no query.
         */
        fun avatarAllowed(url: String, method: String): Boolean = runCatching {
            val uri = URI(url)
            method == "GET" && url.length <= 4096 && uri.scheme == "https" && uri.host == "www.puzzle-api.example" && uri.port in listOf(-1, 443) && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && Regex("/mike/identity/v1/avatars/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(uri.rawPath)
        }.getOrDefault(false)
        fun allowed(url: String, method: String): Boolean {
            return runCatching {
                val uri = URI(url)
                // URI.path decodes %41 into A, so path safety must inspect the raw path instead.
                if (url.length > 4096 || uri.scheme != "https" || uri.host != "www.puzzle-api.example" || uri.rawUserInfo != null || uri.rawFragment != null || uri.port !in listOf(-1, 443) || '%' in uri.rawPath) return false
                // This is the only path that takes a query, and the query must be exactly
                // environment=release with method GET.
                if (Regex("/mike/v1/puzzle-shares/[a-f0-9]{24}/code").matches(uri.rawPath)) return method == "GET" && uri.rawQuery == "environment=release"
                if (uri.rawQuery != null) return false
                // Paths match exactly, and app-releases defers to UpgradePolicy with the full URL.
                // Session IDs take any 36 hex or hyphen chars, DELETE only; share IDs take 24
                // lowercase hex chars, GET only.
                when (uri.rawPath) {
                    "/mike/v1/daily-puzzles" -> method == "GET"; "/mike/identity/v1/me" -> method in setOf("GET", "PATCH", "DELETE"); "/mike/identity/v1/me/identities" -> method == "GET"; "/mike/identity/v1/me/sessions" -> method == "GET"; "/mike/identity/v1/token/refresh" -> method == "POST"; "/mike/identity/v1/me/logout" -> method == "POST"; "/mike/identity/v1/me/logout-all" -> method == "POST"; "/mike/identity/v1/me/logout-application" -> method == "POST"; "/mike/identity/v1/login/wechat-app" -> method == "POST"; "/mike/identity/v1/me/identities/wechat-app" -> method == "POST"; "/mike/identity/v1/me/applications" -> method == "GET"; "/mike/identity/v1/me/applications/current" -> method == "DELETE"; "/mike/identity/v1/me/avatar" -> method == "POST"; "/mike/v1/profile" -> method in setOf("GET", "PATCH"); "/mike/v1/progress" -> method in setOf("GET", "PUT"); "/mike/v1/me" -> method in setOf("GET", "PATCH"); "/mike/v1/me/progress" -> method in setOf("GET", "PUT"); "/mike/v1/app-releases" -> UpgradePolicy.releaseRequestAllowed(url, method); "/mike/v1/visitor-activity","/mike/v1/puzzle-activity","/mike/v1/visitor-events","/mike/v1/puzzle-events" -> method == "POST"
                    "/mike/v1/puzzle-shares" -> method == "POST"; else -> (Regex("/mike/identity/v1/me/sessions/[0-9a-fA-F-]{36}").matches(uri.rawPath) && method == "DELETE") || (Regex("/mike/v1/puzzle-shares/[a-f0-9]{24}").matches(uri.rawPath) && method == "GET")
                }
            }.getOrDefault(false)
        }
    }
}
