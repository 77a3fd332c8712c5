/*
 * Hosts a web app in a WebView and connects it to native code in both directions. The page sends
 * JSON requests through `window.AndroidBridge.postMessage`, which dispatches on their action.
 * Every reply, whether it completes at once or later, goes back through `resolve` into
 * `window.MikeNative.resolve`. `pageReady` stays false until the callback given to
 * `TrustedWebClient` runs, and until then tab taps, route changes and deep-link puzzles are held
 * back. Routes and a pending puzzle id live in `GameViewModel`, so they persist across activity
 * recreation.
 */
package cn.soltalin.mike.android.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import cn.soltalin.mike.android.R
import cn.soltalin.mike.android.data.repository.WechatRepository
import cn.soltalin.mike.android.ui.game.GameViewModel
import cn.soltalin.mike.android.utils.AvatarChooser
import cn.soltalin.mike.android.utils.NativeActions
import cn.soltalin.mike.android.utils.TrustedWebClient

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.json.JSONObject

/**
 * Owns the WebView, the bottom tabs and the two-way bridge between them and the page.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var model: GameViewModel
    private lateinit var web: WebView
    private lateinit var actions: NativeActions
    private lateinit var tabs: BottomNavigationView
    private lateinit var chooser: AvatarChooser
    /**
     * Gates navigation, tab selection, back handling and puzzle delivery until the client callback
     * has run.
     */
    private var pageReady = false
    /**
     * Blocks a second back press from starting another script while the first result is still
     * outstanding.
     */
    private var backPending = false
    /**
     * True only while the code itself selects a tab, so the listener accepts that selection
     * without sending a navigation to the page.
     */
    private var syncTabs = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        model = ViewModelProvider(this)[GameViewModel::class.java]
        web = findViewById(R.id.game_web)
        // `NativeActions` receives `resolve` so that it can answer page requests once its work
        // finishes.
        actions = NativeActions(this, lifecycleScope, ::resolve)
        tabs = findViewById(R.id.bottom_nav)
        chooser = AvatarChooser(this)
        // The edge-to-edge handling uses the `WindowInsets.Type` API, which exists only from
        // Android 11 (API 30).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val root = findViewById<View>(R.id.root)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val systemInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                )
                val bottomBars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                ).bottom
                val navVisible = tabs.visibility == View.VISIBLE
                // Example: at density 2.75 the bar is (134.75 + 0.5) → 135 px, and a 48 px
                // navigation inset makes it 183 px.
                val params = tabs.layoutParams
                // 49dp bar height plus the system navigation inset
                params.height = (49f * resources.displayMetrics.density + 0.5f).toInt() + bottomBars
                tabs.layoutParams = params
                // The taller bar pads its own bottom, so the tab items sit above the system
                // navigation area.
                tabs.setPadding(0, 0, 0, bottomBars)
                // Visible tabs already cover the system-bar inset, so the root keeps only the
                // keyboard's excess. A 800 px keyboard over 48 px bars leaves 752 px, and with no
                // keyboard this is 0.
                view.setPadding(
                    systemInsets.left,
                    systemInsets.top,
                    systemInsets.right,
                    if (navVisible) {
                        (systemInsets.bottom - bottomBars).coerceAtLeast(0)
                    } else {
                        systemInsets.bottom
                    }
                )
                // Consuming the insets stops child views from applying them a second time.
                WindowInsets.CONSUMED
            }
        }

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        // Every service worker request is answered with the result of `TrustedWebClient.denied()`.
        ServiceWorkerController.getInstance().setServiceWorkerClient(
            object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(
                    request: WebResourceRequest
                ) = TrustedWebClient.denied()
            }
        )
        WebView.setWebContentsDebuggingEnabled(false)
        web.addJavascriptInterface(Bridge(), "AndroidBridge")
        web.webChromeClient = chooser
        // The trailing lambda navigates to the saved route only when no puzzle is pending, so a
        // deep link is not overridden by a tab route.
        web.webViewClient = TrustedWebClient(
            this,
            model::daily,
            model::avatar
        ) {
            pageReady = true
            if (model.pendingPuzzle == null) {
                navigate(model.route.value ?: "today")
            }
            deliverPuzzle()
        }
        // This runs before the listener is attached, so restoring the highlighted tab sends
        // nothing to the page.
        tabs.selectedItemId = when (model.route.value) {
            "library" -> R.id.nav_library
            "profile" -> R.id.nav_profile
            else -> R.id.nav_today
        }
        // A tap returns false, so the highlight does not move. The tab changes only when the page
        // reports `navigationState`.
        tabs.setOnItemSelectedListener {
            if (syncTabs) return@setOnItemSelectedListener true
            if (!pageReady) return@setOnItemSelectedListener false
            navigate(
                when (it.itemId) {
                    R.id.nav_library -> "library"
                    R.id.nav_profile -> "profile"
                    else -> "today"
                }
            )
            false
        }
        // A route change is forwarded only after the page is ready. Before that, the ready
        // callback sends the latest route instead.
        model.route.observe(this) { route ->
            if (pageReady) navigate(route)
        }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // The page gets the first chance to handle back. `evaluateJavascript` reports a
                // JSON-encoded result, so anything other than `"true"` (including an error or a
                // missing function) closes the activity.
                override fun handleOnBackPressed() {
                    if (!pageReady) {
                        finish()
                        return
                    }
                    if (backPending) return
                    backPending = true
                    web.evaluateJavascript(
                        "Boolean(window.MikeApp && window.MikeApp.back && " +
                            "window.MikeApp.back())"
                    ) { result ->
                        backPending = false
                        if (result != "true") finish()
                    }
                }
            }
        )
        // A recreated activity keeps its old intent; a link from it is already pending or delivered.
        if (savedInstanceState == null) readLink(intent)
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")
    }

    /**
     * `JSONObject.quote` turns the route into an escaped JS string literal. The `&&` chain makes
     * the script a no-op when the function is absent.
     */
    private fun navigate(route: String) {
        web.evaluateJavascript(
            "window.MikeApp && window.MikeApp.navigate && " +
                "window.MikeApp.navigate(${JSONObject.quote(route)})",
            null
        )
    }

    /**
     * `setIntent` makes `getIntent` return the newest link. `deliverPuzzle` does nothing until the
     * page is ready.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readLink(intent)
        deliverPuzzle()
    }

    private fun readLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "mike") return
        if (
            uri.host != "puzzle" || uri.userInfo != null || uri.port != -1
        ) return
        val identifier = uri.getQueryParameter("id") ?: return
        if (!Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}").matches(identifier)) return
        model.pendingPuzzle = identifier
    }

    /**
     * The comma expression yields true only when `openPuzzle` existed and was called. The pending
     * id is cleared only if no newer link replaced it while the script ran.
     */
    private fun deliverPuzzle() {
        if (!pageReady) return
        val identifier = model.pendingPuzzle ?: return
        web.evaluateJavascript(
            "Boolean(window.MikeApp && window.MikeApp.openPuzzle && " +
                "(window.MikeApp.openPuzzle(${JSONObject.quote(identifier)}),true))"
        ) { result ->
            if (result == "true" && model.pendingPuzzle == identifier) {
                model.pendingPuzzle = null
            }
        }
    }

    /**
     * The page is notified before `web.onPause()`, so its pause handlers run before the WebView is
     * paused.
     */
    override fun onPause() {
        if (::web.isInitialized) {
            web.evaluateJavascript(
                "window.MikeApp && window.MikeApp.pause && window.MikeApp.pause(); " +
                    "window.MikeCore && window.MikeCore.notifyAppHide && " +
                    "window.MikeCore.notifyAppHide();",
                null
            )
            web.onPause()
        }
        super.onPause()
    }

    /**
     * The reverse order: the WebView resumes first so the notification script can run.
     */
    override fun onResume() {
        super.onResume()
        if (::web.isInitialized) {
            web.onResume()
            web.evaluateJavascript(
                "window.MikeApp && window.MikeApp.resume && window.MikeApp.resume(); " +
                    "window.MikeCore && window.MikeCore.notifyAppShow && " +
                    "window.MikeCore.notifyAppShow();",
                null
            )
        }
    }

    /**
     * The interface is removed before `destroy`, so the page cannot reach `Bridge` during
     * teardown.
     */
    override fun onDestroy() {
        if (::chooser.isInitialized) chooser.close()
        if (::web.isInitialized) {
            web.removeJavascriptInterface("AndroidBridge")
            web.destroy()
        }
        super.onDestroy()
    }

    @Deprecated("Document picker result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actions.onActivityResult(requestCode, resultCode, data)
        chooser.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Callers may run on any thread, so the work is posted to the UI thread. A reply is dropped
     * when the activity is closing or the current URL fails `TrustedWebClient.page`. `result` and
     * `error` are inserted as their JSON text, and absent values become JS `null`.
     */
    fun resolve(id: String, result: JSONObject?, error: JSONObject?) {
        runOnUiThread {
            if (isFinishing || isDestroyed || !TrustedWebClient.page(web.url)) return@runOnUiThread
            web.evaluateJavascript(
                "window.MikeNative && window.MikeNative.resolve(" +
                    "${JSONObject.quote(id)},${result ?: "null"},${error ?: "null"})",
                null
            )
        }
    }

    /**
     * The object exposed to page scripts as `window.AndroidBridge`.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Ignore messages larger than 15 MiB
            if (message.length > 15 * 1_048_576) return
            // `@JavascriptInterface` methods are called on a WebView background thread, so all
            // handling moves to the UI thread, where `web.url` and views are safe to use.
            runOnUiThread {
                if (isFinishing || isDestroyed || !TrustedWebClient.page(web.url)) {
                    return@runOnUiThread
                }
                // Malformed JSON is dropped without a reply, because there is no id to answer.
                val request = try {
                    JSONObject(message)
                } catch (_: Exception) {
                    return@runOnUiThread
                }
                val id = request.optString("id")
                // A request with no id, or an id longer than 128 characters, gets no reply.
                if (id.isEmpty() || id.length > 128) return@runOnUiThread
                // A missing payload is treated as an empty object.
                val payload = request.optJSONObject("payload") ?: JSONObject()
                // Each branch replies under the same id, either directly or through the callback
                // or helper it passes the id to. Unknown actions get an `UNSUPPORTED_ACTION`
                // error.
                when (request.optString("action")) {
                    "http" -> model.request(payload) { result, error ->
                        resolve(id, result, error)
                    }
                    "ready" -> {
                        deliverPuzzle()
                        resolve(id, JSONObject(), null)
                    }
                    "navigationState" -> {
                        val route = payload.optString("route")
                        // Only the three shell routes show the tabs. Changing visibility alters
                        // `navVisible`, so the insets are requested again to recompute the root
                        // padding.
                        val shell = route in setOf("today", "library", "profile")
                        tabs.visibility = if (shell) View.VISIBLE else View.GONE
                        findViewById<View>(R.id.root).requestApplyInsets()
                        if (shell) {
                            // The `syncTabs` guard makes the listener accept this selection
                            // instead of navigating back to the page.
                            syncTabs = true
                            tabs.selectedItemId = when (route) {
                                "library" -> R.id.nav_library
                                "profile" -> R.id.nav_profile
                                else -> R.id.nav_today
                            }
                            syncTabs = false
                            // The route is stored so that recreation and tab restoration return to
                            // it.
                            model.rememberRoute(route)
                        }
                        resolve(id, JSONObject(), null)
                    }
                    "shareText" -> actions.shareText(id, payload)
                    "shareImage", "saveImage" -> actions.image(
                        id,
                        request.optString("action"),
                        payload
                    )
                    "openUpgrade" -> actions.openUpgrade(id, payload)
                    "wechatLogin" -> WechatRepository.login(
                        this@MainActivity
                    ) { result, error ->
                        resolve(id, result, error)
                    }
                    else -> resolve(
                        id,
                        null,
                        JSONObject()
                            .put("code", "UNSUPPORTED_ACTION")
                            .put("message", getString(R.string.unsupported_action))
                    )
                }
            }
        }
    }
}
