/*
 * Checks how MainActivity keeps its native tabs, stored route, deep links, back button and bridge
 * in step with the page. Scripts the shell sends are read through the recording WebView shadow.
 * The page's side is played by posting bridge messages and answering script callbacks. Many checks
 * depend on order: taps before pageFinished, and messages after the WebView has left the bundled
 * page, must send nothing.
 */
package cn.soltalin.mike.android

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import cn.soltalin.mike.android.data.local.MMKVHelper
import cn.soltalin.mike.android.ui.MainActivity
import cn.soltalin.mike.android.ui.game.GameViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val MainActivity.tabs get() = findViewById<BottomNavigationView>(R.id.bottom_nav)
    /**
     * Read from GameViewModel, so it survives recreate within the same activity's store.
     */
    private val MainActivity.pending get() = ViewModelProvider(this)[GameViewModel::class.java].pendingPuzzle

    private fun link(id: String) = Intent(Intent.ACTION_VIEW, Uri.parse("mike://puzzle?id=$id"))

    /**
     * The exact script the shell sends. It yields false when the page has no openPuzzle yet, which
     * leaves the puzzle open to a retry.
     */
    private fun openPuzzle(id: String) = "Boolean(window.MikeApp && window.MikeApp.openPuzzle && " +
        "(window.MikeApp.openPuzzle(\"$id\"),true))"

    private fun MainActivity.route(id: String, route: String) =
        post(id, "navigationState", JSONObject().put("route", route))

    @Test
    fun tabsFollowThePageAndTheRouteIsRememberedForTheNextStart() {
        val first = launch().get()
        // Before the page finishes, a tab tap sends no navigate script.
        first.findViewById<View>(R.id.nav_library).performClick()
        assertTrue(first.scripts.none { "navigate(" in it })
        first.pageFinished()
        // After it, a tap asks the page to navigate, but the selected tab stays on today until the
        // page reports its route.
        first.findViewById<View>(R.id.nav_library).performClick()
        assertEquals(navigate("library"), first.script)
        assertEquals(R.id.nav_today, first.tabs.selectedItemId)

        first.route("1", "library")
        assertEquals(R.id.nav_library, first.tabs.selectedItemId)
        first.route("2", "profile")
        assertEquals(R.id.nav_profile, first.tabs.selectedItemId)
        assertEquals(View.VISIBLE, first.tabs.visibility)
        // The puzzle route hides the tabs and leaves profile selected, since no tab matches it.
        first.route("3", "puzzle")
        assertEquals(View.GONE, first.tabs.visibility)
        assertEquals(R.id.nav_profile, first.tabs.selectedItemId)

        // A new launch restores profile from storage and sends navigate once the page has
        // finished.
        val second = launch().get()
        assertEquals(R.id.nav_profile, second.tabs.selectedItemId)
        second.pageFinished()
        assertEquals(navigate("profile"), second.script)

        // A stored route with no tab, such as settings, falls back to today on the next start.
        MMKVHelper(RuntimeEnvironment.getApplication()).route("settings")
        val third = launch().get()
        assertEquals(R.id.nav_today, third.tabs.selectedItemId)
        third.pageFinished()
        assertEquals(navigate("today"), third.script)
    }

    @Test
    fun puzzleLinksWaitForThePageAndTakePriority() {
        val controller = launch(link("daily-42"))
        val activity = controller.get()
        // A link's id is held as pending until the page accepts it.
        assertEquals("daily-42", activity.pending)
        activity.pageFinished()
        assertEquals(openPuzzle("daily-42"), activity.script)
        // An open puzzle takes priority over the stored route, so no navigate is sent.
        assertTrue(activity.scripts.none { "navigate(" in it })
        // The page had no MikeApp yet: the puzzle stays pending until the page says it is ready.
        activity.callback("false")
        activity.post("r", "ready")
        // ready makes the shell retry. The openPuzzle script is second to last because the ready
        // answer follows it.
        assertEquals(openPuzzle("daily-42"), activity.scripts[activity.scripts.size - 2])
        activity.callback("true")
        assertNull(activity.pending)
        // A delivered link is not opened again when the activity is recreated, e.g. on rotation.
        val rotated = controller.recreate().get()
        assertNull(rotated.pending)
        rotated.pageFinished()
        assertEquals(navigate("today"), rotated.script)

        // A new intent while the page is ready sends openPuzzle at once. Ids may contain dot and
        // colon.
        controller.newIntent(link("pack.7:3"))
        assertEquals(openPuzzle("pack.7:3"), rotated.script)
        rotated.callback("true")
        assertNull(rotated.pending)
        val sent = rotated.scripts.size
        // An id that starts with - and a link with a port are both dropped: no pending id and no
        // new script.
        controller.newIntent(link("-7"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mike://puzzle:8080?id=7")))
        assertNull(rotated.pending)
        assertEquals(sent, rotated.scripts.size)

        // An id of 161 characters is refused at launch, and the page opens on the default route.
        val refused = launch(link("x".repeat(161))).get()
        assertNull(refused.pending)
        refused.pageFinished()
        assertEquals(navigate("today"), refused.script)
    }

    @Test
    fun backAsksTheReadyPageAndPauseResumeSendTheirHooks() {
        val early = launch().get()
        // Before the page has finished, back closes the activity directly.
        early.onBackPressedDispatcher.onBackPressed()
        assertTrue(early.isFinishing)

        val controller = launch()
        val activity = controller.get()
        activity.pageFinished()
        activity.onBackPressedDispatcher.onBackPressed()
        val back = "Boolean(window.MikeApp && window.MikeApp.back && window.MikeApp.back())"
        assertEquals(back, activity.script)
        // A second back while the first question is still open sends no second script.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.scripts.count { it == back })
        activity.callback("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // Any answer other than true, here null, lets the activity finish.
        activity.callback("null")
        assertTrue(activity.isFinishing)

        controller.pause()
        // startsWith because more may follow the hook call. The WebView's own onPause and onResume
        // must run as well.
        assertTrue(activity.script!!.startsWith("window.MikeApp && window.MikeApp.pause && window.MikeApp.pause();"))
        assertTrue(shadowOf(activity.web).wasOnPauseCalled())
        controller.resume()
        assertTrue(activity.script!!.startsWith("window.MikeApp && window.MikeApp.resume && window.MikeApp.resume();"))
        assertTrue(shadowOf(activity.web).wasOnResumeCalled())
    }

    @Test
    fun bridgeAnswersKnownActionsAndDropsBadMessages() {
        val activity = launch().get()
        activity.pageFinished()
        activity.post("r1", "ready")
        // ready is answered with an empty object and a null error.
        assertEquals("{}" to JSONObject.NULL, activity.answer("r1").let { it.first.toString() to it.second })
        activity.post("u1", "teleport")
        val error = activity.answer("u1").second as JSONObject
        assertEquals("UNSUPPORTED_ACTION", error.getString("code"))
        assertEquals(activity.getString(R.string.unsupported_action), error.getString("message"))

        val sent = activity.scripts.size
        // A message with no id, an id of 129 characters and broken JSON are each dropped with no
        // reply script.
        activity.post("{\"action\":\"ready\"}")
        activity.post("x".repeat(129), "ready")
        activity.post("{\"id\":")
        assertEquals(sent, activity.scripts.size)
        // Once the WebView has left the bundled page, even a valid message gets no reply.
        activity.web.loadUrl("https://elsewhere.example/index.html")
        activity.post("r2", "ready")
        assertEquals(sent, activity.scripts.size)
    }
}
