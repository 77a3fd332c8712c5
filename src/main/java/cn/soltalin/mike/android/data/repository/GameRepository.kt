/*
 * Sits between the view model and the network client and route store, limiting the saved route to
 * three known screens and moving requests onto the IO dispatcher.
 */
package cn.soltalin.mike.android.data.repository

import cn.soltalin.mike.android.data.api.RetrofitClient
import cn.soltalin.mike.android.data.local.MMKVHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GameRepository(private val api: RetrofitClient, private val local: MMKVHelper) {
    /**
     * An unknown stored value, such as "settings", falls back to "today".
     */
    fun route() = local.route().takeIf { it in setOf("today", "library", "profile") } ?: "today"

    fun saveRoute(route: String) { local.route(route) }
    suspend fun request(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // The rawBody field is removed from the reply before callers see it.
        api.request(payload).apply { remove("rawBody") }
    }
    /**
     * Unlike request, this call is not moved to Dispatchers.IO, so it runs on the caller's thread.
     */
    fun daily(): JSONObject = api.request(JSONObject().put("url", RetrofitClient.DAILY_URL))
    fun avatar(url: String) = api.avatar(url)
}
