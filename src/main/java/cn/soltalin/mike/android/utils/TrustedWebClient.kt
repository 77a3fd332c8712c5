/*
 * Routes every WebView resource request through one decision. A GET of the daily-puzzle URL is
 * answered with the JSON that daily fetches. Avatar URLs that RetrofitClient accepts get their
 * bytes from avatar. Bundled files come from assets through WebViewAssetLoader, and anything else
 * gets an empty 403. Navigation is held to the bundled page, and ready runs each time that page
 * finishes loading. An exception thrown in daily or avatar becomes the same 403 instead of
 * reaching the WebView.
 */
package cn.soltalin.mike.android.utils

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import cn.soltalin.mike.android.data.api.RetrofitClient
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Keeps the WebView on the bundled page and answers every request it makes: the page's own files
 * from assets/, the daily puzzles and avatars through the app, and a refusal for anything else.
 */
class TrustedWebClient(
    activity: Activity,
    private val daily: () -> JSONObject,
    private val avatar: (String) -> ByteArray,
    private val ready: () -> Unit
) : WebViewClient() {
    private val assets = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(activity))
        .build()

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        val url = request.url.toString()
        return when {
            // Status comes from statusCode and the body from rawBody. A missing statusCode throws
            // and is caught into denied(), while a missing rawBody gives an empty body. The ORIGIN
            // header lets the page, which is served under that origin, read the reply.
            request.method == "GET" && url == RetrofitClient.DAILY_URL -> runCatching {
                // The body and status go to the page as the API sent them.
                val result = daily()
                val status = result.getInt("statusCode")
                WebResourceResponse(
                    "application/json",
                    "utf-8",
                    status,
                    if (status in 200..299) "OK" else "Error",
                    mapOf("Access-Control-Allow-Origin" to ORIGIN),
                    ByteArrayInputStream(result.optString("rawBody").toByteArray())
                )
            }.getOrElse { denied() }
            // The bytes are always labelled image/jpeg, so any check on what they are must throw
            // inside avatar to end in the 403.
            RetrofitClient.avatarAllowed(url, request.method) -> runCatching {
                WebResourceResponse("image/jpeg", null, ByteArrayInputStream(avatar(url)))
            }.getOrElse { denied() }
            else -> assets.shouldInterceptRequest(request.url) ?: denied()
        }
    }

    /**
     * Returning true cancels the load, so only the bundled page with any fragment loads:
     * index.html#today goes through, while any other URL or host is held back.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
        !page(request.url.toString())

    override fun onPageFinished(view: WebView, url: String?) {
        if (page(url)) ready()
    }

    companion object {
        private const val ORIGIN = "https://appassets.androidplatform.net"
        private const val PAGE = "$ORIGIN/assets/web/index.html"

        fun denied() = WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0))
        )

        /** True only for the bundled page, whatever fragment it shows. */
        fun page(url: String?) = url?.substringBefore('#') == PAGE
    }
}
