/*
 * Serves the page's file input by starting the system picker for openable images and holding the
 * page's callback until the activity passes the result in through onActivityResult. Only one
 * callback is kept at a time: a new request or close() first answers the old one with null, so no
 * page callback is dropped unanswered.
 */
package cn.soltalin.mike.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Opens an image picker for the page's file input and hands the chosen file back to the page.
 */
class AvatarChooser(private val activity: Activity) : WebChromeClient() {
    private var callback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        view: WebView,
        files: ValueCallback<Array<Uri>>,
        params: FileChooserParams?
    ): Boolean {
        // A pick still open is answered with nothing before a new one starts.
        close()
        return try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
                PICK_AVATAR
            )
            // The callback is stored only after the picker has started, so when no activity
            // handles the intent nothing is left pending and false goes back.
            callback = files
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    fun onActivityResult(request: Int, result: Int, data: Intent?) {
        if (request != PICK_AVATAR) return
        val files = callback ?: return
        // Clearing the field before answering means a repeated or stray result with the same
        // request code finds no callback and is ignored.
        callback = null
        val uri = data?.data
        files.onReceiveValue(if (result == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
    }

    /** Cancels a pick still pending. */
    fun close() {
        callback?.onReceiveValue(null)
        callback = null
    }

    private companion object {
        const val PICK_AVATAR = 11
    }
}
