/*
 * Carries out native requests, each tagged with a caller id, and answers every one through the
 * reply callback with either a result object or an error object holding a code and a localized
 * message. Upgrade links open in a browser once UpgradePolicy accepts them, text goes to the
 * system share chooser, and PNG data URLs are checked off the main thread and then saved or
 * shared. Below API 29 a save goes through the document picker, so image stores the bytes in
 * pending and the activity must forward onActivityResult to finish the write.
 */
package cn.soltalin.mike.android.utils

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import cn.soltalin.mike.android.R
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeActions(
  private val activity: Activity,
  private val scope: CoroutineScope,
  private val reply: (String, JSONObject?, JSONObject?) -> Unit
) {
  /**
   * Holds the request id and PNG bytes from launching the save picker until onActivityResult;
   * non-null means a picker save is outstanding.
   */
  private var pending: Pair<String, ByteArray>? = null
  /**
   * Each failure replies with a null result and an error carrying the code and the resolved string
   * resource.
   */
  private fun fail(id: String, code: String, message: Int) = reply(id, null, JSONObject().put("code", code).put("message", activity.getString(message)))

  fun openUpgrade(id: String, payload: JSONObject) {
    val destination = payload.optString("url")
    if (!UpgradePolicy.destinationAllowed(destination)) return fail(id, "UPGRADE_URL_INVALID", R.string.upgrade_url_invalid)
    try {
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destination))
          .addCategory(Intent.CATEGORY_BROWSABLE))
      reply(id, JSONObject().put("opened", true), null)
    } catch (_: Exception) {
      fail(id, "UPGRADE_OPEN_FAILED", R.string.upgrade_open_failed)
    }
  }

  fun shareText(id: String, payload: JSONObject) = try {
    // require throws on empty text or text over 32000 characters, and the catch turns that into
    // SHARE_UNAVAILABLE.
    val text = payload.optString("text").also { require(it.isNotEmpty() && it.length <= 32000) }
    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), activity.getString(R.string.share_title)))
    reply(id, JSONObject(), null)
  } catch (_: Exception) { fail(id, "SHARE_UNAVAILABLE", R.string.share_failed) }

  fun image(id: String, action: String, payload: JSONObject): Job = scope.launch {
    try {
      val bytes = withContext(Dispatchers.IO) {
        // Either key spelling is accepted; if both are absent the empty string fails the prefix
        // check below.
        val data = payload.optString("dataUrl", payload.optString("dataURL"))
        // The prefix and length checks run before decoding, so oversized input is never decoded.
        require(data.startsWith("data:image/png;base64,") && data.length <= 13_981_113)
        val decoded = Base64.decode(data.substringAfter(','), Base64.DEFAULT)
        // The decoded data must begin with the PNG file signature
        require(decoded.size in 24..MAX_PNG && decoded.take(8) == byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a).toList())
        decoded
      }
      if (action == "saveImage") {
        // On API 29 and later the image is written straight into MediaStore; older versions fall
        // through to the document picker.
        if (Build.VERSION.SDK_INT >= 29) {
          withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
              put(MediaStore.Images.Media.DISPLAY_NAME, "${activity.getString(R.string.poster_name).removeSuffix(".png")}-${System.currentTimeMillis()}.png")
              put(MediaStore.Images.Media.MIME_TYPE, "image/png")
              put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + activity.getString(R.string.app_name))
              // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written;
              // the update below clears it and requires exactly one row to change.
              put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = requireNotNull(activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
            // On any write or update failure the inserted row is deleted so no empty entry
            // remains, and the error is rethrown to the outer catch.
            try {
              requireNotNull(activity.contentResolver.openOutputStream(uri)).use { it.write(bytes) }
              require(activity.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null) == 1)
            } catch (error: Exception) { activity.contentResolver.delete(uri, null, null); throw error }
          }
          reply(id, JSONObject(), null); return@launch
        }
        // Only one document picker save may be outstanding at a time
        if (pending != null) return@launch fail(id, "SAVE_PENDING", R.string.save_pending)
        // The reply for this id is sent later from onActivityResult, not here.
        pending = id to bytes
        @Suppress("DEPRECATION")
        activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.poster_name)), SAVE_IMAGE)
      } else {
        val filename = withContext(Dispatchers.IO) {
          val directory = File(activity.cacheDir, "posters").apply { require(isDirectory || mkdirs()) }
          // Drop cached posters older than a day
          directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }?.forEach { it.delete() }
          // A random UUID name keeps concurrent shares from overwriting each other's files.
          val filename = UUID.randomUUID().toString() + ".png"
          File(directory, filename).writeBytes(bytes)
          filename
        }
        // The URI names the file under a posters path of the packageName.share authority.
        val uri = Uri.parse("content://${activity.packageName}.share/posters/$filename")
        // Read permission is granted through both the flag and clipData, so the receiving app can
        // open the URI when it is picked from the chooser.
        val shareIntent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).also {
          it.clipData = ClipData.newRawUri(activity.getString(R.string.app_name), uri)
        }
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_title)))
        reply(id, JSONObject(), null)
      }
    } catch (_: Exception) {
      // Pending is cleared only if this request owns it, so a failure here does not drop another
      // request's outstanding save.
      if (pending?.first == id) pending = null
      fail(id, "IMAGE_ACTION_FAILED", R.string.share_failed)
    }
  }

  fun onActivityResult(request: Int, result: Int, data: Intent?) {
    if (request != SAVE_IMAGE) return
    // With no pending entry there is no request to answer, so the result is ignored.
    val (id, bytes) = pending ?: return
    // Pending is cleared before the write so a new save can start.
    pending = null
    val uri = data?.data
    if (result != Activity.RESULT_OK || uri == null) return fail(id, "USER_CANCELLED", R.string.save_cancelled)
    scope.launch {
      try {
        // Mode "w" writes the bytes into the document the user picked.
        withContext(Dispatchers.IO) { requireNotNull(activity.contentResolver.openOutputStream(uri, "w")).use { it.write(bytes) } }
        reply(id, JSONObject(), null)
      } catch (_: Exception) { fail(id, "SAVE_FAILED", R.string.save_failed) }
    }
  }
  companion object { private const val SAVE_IMAGE = 10; private const val MAX_PNG = 10 * 1024 * 1024 }
}
