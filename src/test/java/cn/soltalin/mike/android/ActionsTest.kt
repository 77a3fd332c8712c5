/*
 * Drives MainActivity's page-facing actions through the bridge helpers in Shell.kt and checks what
 * leaves the app: the intents it starts, the content it writes, and the result or error code each
 * request id gets back. Each test starts from a freshly launched activity whose page has already
 * reported that it finished. Robolectric shadows stand in for the browser, share sheet, document
 * picker and file chooser. MediaStoreStandIn replaces the media provider so that saved rows and
 * bytes can be inspected.
 */
package cn.soltalin.mike.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.ValueCallback
import cn.soltalin.mike.android.ui.MainActivity
import cn.soltalin.mike.android.wxapi.WXEntryActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    /**
     * Kept so the avatar test can drive the lifecycle through to destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * Gives a fixed eight-byte header followed by size bytes counting up from zero, so png(16) is
     * 24 bytes. The tests treat this header as what a valid poster starts with.
     */
    private fun png(size: Int) =
        byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) + ByteArray(size) { it.toByte() }

    /**
     * type changes only the declared subtype, so png() bytes can be sent under a jpeg label.
     */
    private fun dataUrl(bytes: ByteArray, type: String = "png") =
        "data:image/$type;base64," + Base64.getEncoder().encodeToString(bytes)

    /**
     * Posts the request, then waits for the reply script for that id and returns its result and
     * error.
     */
    private fun MainActivity.ask(id: String, action: String, payload: JSONObject) =
        post(id, action, payload).let { answer(id) }

    /**
     * For requests expected to fail: reads code from the error half of the answer and throws if
     * that half is not an object.
     */
    private fun MainActivity.code(id: String, action: String, payload: JSONObject) =
        (ask(id, action, payload).second as JSONObject).getString("code")

    @Before
    fun start() {
        controller = launch()
        activity = controller.get()
        activity.pageFinished()
    }

    @Test
    fun upgradePageOpensInTheBrowserOnlyForTheVendorPath() {
        // Both URLs are on the allowed path, the second with an explicit :443 and a deeper file.
        // Each must open as a browsable VIEW intent with the URL unchanged.
        val accepted = listOf(
            "https://www.vendor-site.example/works/mike/",
            "https://www.vendor-site.example:443/works/mike/v2/notes.html"
        )
        accepted.forEachIndexed { i, url ->
            val answer = activity.ask("ok$i", "openUpgrade", JSONObject().put("url", url))
            assertEquals("{\"opened\":true}", answer.first.toString())
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(url, browser.dataString)
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // Refused: a different host, a path that climbs out with .., and the allowed path with a
        // query string.
        val refused = listOf(
            "https://www.puzzle-api.example/works/mike/",
            "https://www.vendor-site.example/works/mike/../admin",
            "https://www.vendor-site.example/works/mike/?from=app"
        )
        refused.forEachIndexed { i, url ->
            assertEquals("UPGRADE_URL_INVALID", activity.code("no$i", "openUpgrade", JSONObject().put("url", url)))
        }
        // The accepted URLs' intents were already taken, so this proves that no refused URL
        // started anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun textIsSharedThroughAChooser() {
        val text = "Puzzle 42 solved"
        activity.ask("t", "shareText", JSONObject().put("text", text))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
        // Empty text gets SHARE_UNAVAILABLE.
        assertEquals("SHARE_UNAVAILABLE", activity.code("empty", "shareText", JSONObject().put("text", "")))
    }

    @Test
    fun posterIsSharedFromTheAppsOwnProvider() {
        // Each run uses one of the two payload keys, dataUrl and dataURL, and the runs differ in
        // size so that both a short and a longer image go through.
        listOf(png(16), png(300)).forEachIndexed { i, bytes ->
            activity.ask("s$i", "shareImage", JSONObject().put(if (i == 0) "dataUrl" else "dataURL", dataUrl(bytes)))
            val chooser = shadowOf(activity).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The URI must belong to the app's share authority under posters/, be named by a
            // 36-character hex-and-dash id, and read back the exact bytes.
            assertTrue(uri.toString().matches(Regex("content://cn\\.soltalin\\.mike\\.android\\.share/posters/[0-9a-f-]{36}\\.png")))
            assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.readBytes())
        }
        // A jpeg label over valid bytes and 40 bytes without the header both fail, so both the
        // declared type and the content are checked.
        val notPng = JSONObject().put("dataUrl", dataUrl(png(16), "jpeg"))
        assertEquals("IMAGE_ACTION_FAILED", activity.code("jpeg", "shareImage", notPng))
        val badSignature = JSONObject().put("dataUrl", dataUrl(ByteArray(40)))
        assertEquals("IMAGE_ACTION_FAILED", activity.code("zeros", "shareImage", badSignature))
    }

    @Test
    fun posterIsSavedToMediaStore() {
        // Registered under the MediaStore authority, so the app's inserts and updates land in its
        // rows.
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val bytes = png(64)
        assertEquals("{}", activity.ask("m", "saveImage", JSONObject().put("dataUrl", dataUrl(bytes))).first.toString())
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("mike-poster-\\d+\\.png")))
        assertEquals("Pictures/Mike", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The row is inserted with IS_PENDING 1 and later updated to 0, so the bytes are written
        // before the image is marked complete.
        assertEquals(1, values.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertEquals(0, media.rows.last().getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertArrayEquals(bytes, File(activity.cacheDir, "${media.rows.size}").readBytes())
    }

    @Test
    fun belowAndroid10ThePosterIsSavedWhereTheDocumentPickerSays() {
        // Forcing SDK_INT to 28 sends the save down the ACTION_CREATE_DOCUMENT path instead of
        // MediaStore.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val bytes = png(32)
        activity.post("d1", "saveImage", JSONObject().put("dataUrl", dataUrl(bytes)))
        // Starting the picker can wait on background work, so the test polls until the request
        // shows up.
        val picker = eventually { shadowOf(activity).nextStartedActivityForResult }
        // While d1 waits on the picker, a second save is refused with SAVE_PENDING.
        assertEquals("SAVE_PENDING", activity.code("d2", "saveImage", JSONObject().put("dataUrl", dataUrl(bytes))))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("mike-poster.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://documents/poster")
        val written = ByteArrayOutputStream()
        // The stream captures what the app writes once the picker result names this URI.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        // d1 is answered with an empty object only after the picker result arrives.
        assertEquals("{}", activity.answer("d1").first.toString())
        assertArrayEquals(bytes, written.toByteArray())

        activity.post("d3", "saveImage", JSONObject().put("dataUrl", dataUrl(png(20))))
        val again = eventually { shadowOf(activity).nextStartedActivityForResult }
        // A cancelled picker answers d3 with USER_CANCELLED. That d3 got a picker at all shows the
        // finished save freed the slot.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals("USER_CANCELLED", (activity.answer("d3").second as JSONObject).getString("code"))
    }

    @Test
    fun avatarPickerHandsTheChosenFileToThePage() {
        val picked = mutableListOf<List<Uri>?>()
        // Records every value the chooser delivers, with null for a cancel, in call order.
        val files = ValueCallback<Array<Uri>> { picked += it?.toList() }
        val chooser = shadowOf(activity.web).webChromeClient
        fun pick(result: Int, data: Intent?) {
            assertTrue(chooser.onShowFileChooser(activity.web, files, null))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals("image/*", request.intent.type)
            shadowOf(activity).receiveResult(request.intent, result, data)
        }
        val photo = Uri.parse("content://media/external/images/media/7")
        pick(Activity.RESULT_OK, Intent().setData(photo))
        pick(Activity.RESULT_CANCELED, null)
        // This third pick is left open, and destroying the activity has to answer it.
        assertTrue(chooser.onShowFileChooser(activity.web, files, null))
        controller.pause().stop().destroy()
        // The photo, then null for the cancel, then null for the pick dropped at destroy.
        assertEquals(listOf(listOf(photo), null, null), picked)
    }

    @Test
    fun wechatLoginIsNotConfiguredInThisBuild() {
        val error = activity.ask("w", "wechatLogin", JSONObject()).second as JSONObject
        assertEquals("WECHAT_NOT_CONFIGURED", error.getString("code"))
        assertEquals(activity.getString(R.string.wechat_unconfigured), error.getString("message"))
        // The entry activity finishes itself at once when it is started with an empty intent.
        val callback = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create().get()
        assertTrue(callback.isFinishing)
    }
}

/** Stand-in for the device's MediaStore, which Robolectric has none of: each row is a file of its own. */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Rows in insert order: row n has id n, and its file is named n.
     */
    val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        // Ids start at 1, so the first insert returns uri/1.
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    /**
     * The file name is the URI's last segment, which is the row id, in cacheDir; the mode string
     * decides read or write access.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?): Int {
        // Maps id n back to index n-1 and merges the values in; this is how the app's update
        // clears IS_PENDING in the stored row.
        rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
        return 1
    }

    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = null

    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri) = null
}
