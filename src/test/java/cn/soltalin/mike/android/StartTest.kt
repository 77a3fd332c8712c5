/*
 * Robolectric test that launches the activity and checks the whole start path: the bottom
 * navigation is shown, the web view loaded PAGE with an AvatarChooser chrome client, the
 * TrustedWebClient serves PAGE as HTML containing window.MikeApp, and page completion sets the
 * script to navigate("today").
 */
package cn.soltalin.mike.android

import cn.soltalin.mike.android.utils.AvatarChooser
import cn.soltalin.mike.android.utils.TrustedWebClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsTheShellOnTheBundledPage() {
        val activity = launch().get()
        val web = shadowOf(activity.web)
        assertTrue(activity.findViewById<BottomNavigationView>(R.id.bottom_nav).isShown)
        assertEquals(PAGE, web.lastLoadedUrl)
        assertTrue(web.webChromeClient is AvatarChooser)
        val client = web.webViewClient as TrustedWebClient
        // The interception is called directly, so the served mime type and body are checked
        // without any network load.
        val page = client.shouldInterceptRequest(activity.web, Request(PAGE))
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("window.MikeApp"))
        // Robolectric's shadow WebView records loadUrl without loading, so page completion is
        // triggered by hand.
        activity.pageFinished()
        assertEquals(navigate("today"), activity.script)
    }
}
