/*
 * Gives tests a launched MainActivity and plays the page's side of the shell. It finishes the page
 * through the registered WebViewClient, calls the AndroidBridge interface by reflection, reads
 * back the scripts the shell ran through ShadowRecordingWebView, and parses the resolve(...)
 * replies. eventually is the one waiting loop: answer, and any step that waits on background work,
 * rely on it to idle the main looper.
 */
package cn.soltalin.mike.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import cn.soltalin.mike.android.ui.MainActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow

// Test helpers: they play the launcher's and the page's part through what the app registered.

const val PAGE = "https://appassets.androidplatform.net/assets/web/index.html"

fun launcher(): Intent {
    val context = RuntimeEnvironment.getApplication()
    // The intent the package manager resolves as the app's launch entry, so tests start the app
    // the way the launcher does.
    return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
}

fun launch(intent: Intent = launcher()): ActivityController<MainActivity> {
    // lifecycle keeps its AndroidViewModelFactory in a static field, with the Application it was
    // first given; each Robolectric test has an Application of its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    // setup takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.game_web)

/** Every script the shell asked the page to run, in order. */
val MainActivity.scripts: List<String> get() = Shadow.extract<ShadowRecordingWebView>(web).scripts

/**
 * The newest script, or null before any ran.
 */
val MainActivity.script: String? get() = scripts.lastOrNull()

/** The page answers the last script that asked for an answer. */
fun MainActivity.callback(value: String) =
    Shadow.extract<ShadowRecordingWebView>(web).callbacks.last { it != null }.onReceiveValue(value)

fun navigate(route: String) =
    "window.MikeApp && window.MikeApp.navigate && window.MikeApp.navigate(\"$route\")"

/** The page has finished loading. */
fun MainActivity.pageFinished() = shadowOf(web).webViewClient.onPageFinished(web, PAGE)

/** The page calls AndroidBridge.postMessage(message). */
fun MainActivity.post(message: String) {
    // The bridge is looked up by the name the app registered and invoked by reflection;
    // isAccessible lets its method be called even when its class is not public.
    val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge")
    bridge.javaClass.getMethod("postMessage", String::class.java)
        .apply { isAccessible = true }.invoke(bridge, message)
}

/**
 * Builds the envelope the bridge reads, with id, action and payload, as one JSON string.
 */
fun MainActivity.post(id: String, action: String, payload: JSONObject = JSONObject()) =
    post(JSONObject().put("id", id).put("action", action).put("payload", payload).toString())

/** Runs the main looper, and lets the app's background work go on, until [value] gives something. */
fun <T : Any> eventually(value: () -> T?): T {
    // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, before it fails.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("nothing came")
}

/** Waits for the shell to answer request [id]; gives its result and error. */
fun MainActivity.answer(id: String): Pair<Any, Any> {
    // The id is JSON-quoted with its closing quote, so asking for "ok0" never matches a reply to
    // "ok01".
    val reply = eventually { scripts.lastOrNull { it.contains("resolve(${JSONObject.quote(id)},") } }
    // After resolve( come three JSON values split by commas: the id, the result and the error.
    // Each nextClean steps over one comma.
    val tokens = JSONTokener(reply.substringAfter("resolve(").removeSuffix(")"))
    tokens.nextValue()
    tokens.nextClean()
    val result = tokens.nextValue()
    tokens.nextClean()
    return result to tokens.nextValue()
}

/** A request as the WebView hands it to its client. */
class Request(private val url: String, private val method: String = "GET") : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    /**
     * Not the main frame, no gesture and no redirect: a plain subresource fetch.
     */
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
