/*
 * Checks the http bridge action, the WebView client's daily and avatar interception, and
 * RetrofitClient's allow rules against a MockWebServer that plays the API over HTTPS. start builds
 * a certificate for the API host and writes it to a PKCS12 trust store that the JVM picks up
 * through system properties. Only then does it launch the activity. Each test queues responses,
 * makes the app call, and checks both the reply the page gets and the request the server saw.
 * requestCount shows that refused calls never reached the network.
 */
package cn.soltalin.mike.android

import android.webkit.WebResourceResponse
import cn.soltalin.mike.android.data.api.RetrofitClient
import cn.soltalin.mike.android.ui.MainActivity
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The puzzle API is played by a local HTTPS server on 127.0.0.1:443: the hosts file that the build
 * gives the JVM points www.puzzle-api.example there, and the JVM trusts its test certificate.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val api = "https://www.puzzle-api.example"
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The certificate carries the API host name, so hostname checks pass when that host
        // resolves to 127.0.0.1.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.puzzle-api.example").build()
        val trust = File.createTempFile("api", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("api", certificate.certificate)
            trust.outputStream().use { store(it, "test".toCharArray()) }
        }
        // The JVM's default trust store is pointed at this file, so the app's HTTPS client accepts
        // the test certificate.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // false: the server does not act as a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 443 is the HTTPS default, so API URLs need no port. The allow list treats an
        // explicit :443 the same way.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        activity = launch().get()
        activity.pageFinished()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Sends the http action with url and method put into more, then waits for the page's reply.
     */
    private fun http(id: String, url: String, method: String = "GET", more: JSONObject = JSONObject()): Pair<Any, Any> {
        activity.post(id, "http", more.put("url", url).put("method", method))
        return activity.answer(id)
    }

    /**
     * Every refusal reaches the page the same way: a null result and NETWORK_UNAVAILABLE with the
     * network_failed text.
     */
    private fun assertRefused(answer: Pair<Any, Any>) {
        assertEquals(JSONObject.NULL, answer.first)
        val error = answer.second as JSONObject
        assertEquals("NETWORK_UNAVAILABLE", error.getString("code"))
        assertEquals(activity.getString(R.string.network_failed), error.getString("message"))
    }

    /**
     * Calls the WebView client directly, as the WebView would for a subresource GET.
     */
    private fun ask(url: String): WebResourceResponse =
        shadowOf(activity.web).webViewClient.shouldInterceptRequest(activity.web, Request(url))

    @Test
    fun httpRequestsFromThePageReachTheApiAndComeBack() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"name\":\"Mike\"}"))
        // The three named headers must be forwarded, while Cookie must be dropped on the way out.
        val headers = JSONObject().put("Authorization", "Bearer t").put("x-client-id", "c")
            .put("X-Device-Id", "d").put("Cookie", "s=1")
        val profile = http("g", "$api/mike/v1/profile", more = JSONObject().put("headers", headers)).first as JSONObject
        assertEquals(200, profile.getInt("statusCode"))
        assertEquals("Mike", profile.getJSONObject("data").getString("name"))
        assertEquals("application/json", profile.getJSONObject("headers").getString("content-type"))
        // A JSON response is parsed into data, so rawBody is absent here, unlike in the daily
        // reply the WebView client reads.
        assertFalse(profile.has("rawBody"))
        val get = server.takeRequest()
        assertEquals("GET /mike/v1/profile HTTP/1.1", get.requestLine)
        assertEquals(listOf("Bearer t", "c", "d"), listOf("Authorization", "x-client-id", "X-Device-Id").map { get.getHeader(it) })
        assertNull(get.getHeader("Cookie"))

        // A 409 still comes back as a result, with the text body in data, and not as an error.
        server.enqueue(MockResponse().setResponseCode(409).setBody("taken"))
        val post = http("p", "$api/mike/v1/puzzle-events", "POST", JSONObject().put("data", JSONObject().put("n", 1))).first as JSONObject
        assertEquals(409, post.getInt("statusCode"))
        assertEquals("taken", post.getString("data"))
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("{\"n\":1}", sent.body.readUtf8())

        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("png"))
        val image = http("i", "$api/mike/v1/puzzle-shares/0123456789abcdef01234567").first as JSONObject
        // An image response reaches the page as a base64 data URL built from its Content-Type and
        // body.
        assertEquals("data:image/png;base64,cG5n", image.getString("data"))

        // An unlisted path, an unlisted method and plain http are refused before sending, so the
        // server count stays at three.
        assertRefused(http("x1", "$api/mike/v1/unknown"))
        assertRefused(http("x2", "$api/mike/v1/profile", "DELETE"))
        assertRefused(http("x3", "http://www.puzzle-api.example/mike/v1/profile"))
        assertEquals(3, server.requestCount)
    }

    @Test
    fun releaseCheckReachesTheApi() {
        server.enqueue(MockResponse().setBody("{\"latest\":\"2.0.0\"}"))
        val releases = http("r", "$api/mike/v1/app-releases").first as JSONObject
        assertEquals("2.0.0", releases.getJSONObject("data").getString("latest"))
        assertEquals("/mike/v1/app-releases", server.takeRequest().path)
        // app-releases allows GET only, and the POST never reaches the server.
        assertRefused(http("r2", "$api/mike/v1/app-releases", "POST"))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun dailyPuzzlesAreServedToThePageFromTheApi() {
        server.enqueue(MockResponse().setResponseCode(203).setBody("{\"puzzles\":[1,2]}"))
        val daily = ask(RetrofitClient.DAILY_URL)
        assertEquals(203, daily.statusCode)
        assertEquals("{\"puzzles\":[1,2]}", daily.data.reader().readText())
        val request = server.takeRequest()
        assertEquals("/mike/v1/daily-puzzles", request.path)
        // The 203 passes through unchanged, and the daily fetch carries no Authorization header.
        assertNull(request.getHeader("Authorization"))
    }

    @Test
    fun avatarsAreServedOnlyAsRealJpegsFromTheAvatarPath() {
        val avatar = "$api/mike/identity/v1/avatars/0f8fad5b-d9cb-469f-a165-70867728950e"
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2)
        server.enqueue(MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(jpeg)))
        // The second response has a jpeg Content-Type but a text body and is refused, so the check
        // looks at the bytes and not only at the header.
        assertArrayEquals(jpeg, ask(avatar).data.readBytes())
        server.enqueue(MockResponse().setHeader("Content-Type", "image/jpeg").setBody("not a jpeg"))
        assertEquals(403, ask(avatar).statusCode)
        // A query string, another host, and a script asked for through the service-worker client
        // are all refused without any request. Only the two avatar fetches reach the server.
        assertEquals(403, ask("$avatar?size=2").statusCode)
        assertEquals(403, ask("https://elsewhere.example/script.js").statusCode)
        assertEquals(403, ShadowServiceWorkerController.client.shouldInterceptRequest(Request("$PAGE.js")).statusCode)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun requestRulesRefuseWhatTheAllowListDoesNotName() {
        val code = "$api/mike/v1/puzzle-shares/0123456789abcdef01234567/code"
        // Only GET with environment=release passes on the share code path. The lines below show
        // that debug, POST, other queries, percent-encoded paths, a different port and user info
        // all fail.
        assertTrue(RetrofitClient.allowed("$code?environment=release", "GET"))
        assertFalse(RetrofitClient.allowed("$code?environment=debug", "GET"))
        assertFalse(RetrofitClient.allowed("$code?environment=release", "POST"))
        assertFalse(RetrofitClient.allowed("$api/mike/v1/profile?x=1", "GET"))
        assertFalse(RetrofitClient.allowed("$api/mike/v1/%70rofile", "GET"))
        assertFalse(RetrofitClient.allowed("$api:8443/mike/v1/profile", "GET"))
        assertFalse(RetrofitClient.allowed("https://user@www.puzzle-api.example/mike/v1/profile", "GET"))
        // An explicit :443 passes as the same origin, and DELETE passes on a session path that
        // ends in a UUID.
        assertTrue(RetrofitClient.allowed("$api:443/mike/v1/app-releases", "GET"))
        assertTrue(RetrofitClient.allowed("$api/mike/identity/v1/me/sessions/0f8fad5b-d9cb-469f-a165-70867728950e", "DELETE"))
        assertFalse(RetrofitClient.avatarAllowed("$api/mike/identity/v1/avatars/not-a-uuid", "GET"))

        // A 302 to another host is refused as a whole.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://elsewhere.example/"))
        assertRefused(http("redirect", "$api/mike/v1/profile"))
        // A response body and a request body of 2621441 each are both refused. The request body is
        // never sent, which the final count of three confirms.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(2621441))))
        assertRefused(http("large", "$api/mike/v1/profile"))
        assertRefused(http("body", "$api/mike/v1/progress", "PUT", JSONObject().put("data", "x".repeat(2621441))))
        // A lone 0xC3 byte is not valid UTF-8, so the text cannot be decoded and the call is
        // refused.
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(0xC3.toByte()))))
        assertRefused(http("utf8", "$api/mike/v1/profile"))
        assertEquals(3, server.requestCount)
    }
}
