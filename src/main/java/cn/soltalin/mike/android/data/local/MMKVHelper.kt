/*
 * Keeps the shell's current route in a named MMKV store and returns "today" when nothing has been
 * saved.
 */
package cn.soltalin.mike.android.data.local

import android.content.Context
import com.tencent.mmkv.MMKV

class MMKVHelper(context: Context) {
    private val storage: MMKV

    init {
        // MMKV must be initialized before mmkvWithID is called, and the application context is
        // passed so no Activity is held.
        MMKV.initialize(context.applicationContext)
        storage = MMKV.mmkvWithID("mike-shell")
    }

    /**
     * The default covers a missing key, and the elvis covers a null return.
     */
    fun route(): String = storage.decodeString(ROUTE, "today") ?: "today"

    fun route(value: String) {
        storage.encode(ROUTE, value)
    }

    private companion object {
        const val ROUTE = "route"
    }
}
