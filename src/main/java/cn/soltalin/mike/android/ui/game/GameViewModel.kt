/*
 * Holds the current route and forwards network work to GameRepository. Route changes are checked
 * against three known screens, persisted, then published through LiveData. request runs in
 * viewModelScope, so it is cancelled when the view model is cleared.
 */
package cn.soltalin.mike.android.ui.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.soltalin.mike.android.R
import cn.soltalin.mike.android.data.api.RetrofitClient
import cn.soltalin.mike.android.data.local.MMKVHelper
import cn.soltalin.mike.android.data.repository.GameRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = GameRepository(RetrofitClient(), MMKVHelper(application))
    val route = MutableLiveData(repository.route())

    /**
     * An unknown value such as "settings" changes neither the store nor the LiveData.
     */
    fun navigate(value: String) {
        if (value !in setOf("today", "library", "profile")) return
        repository.saveRoute(value)
        route.value = value
    }
    fun daily(): JSONObject = repository.daily()
    fun avatar(url: String) = repository.avatar(url)
    /**
     * This persists the route without updating route, so observers are not notified.
     */
    fun rememberRoute(value: String) {
        if (value in setOf("today", "library", "profile")) repository.saveRoute(value)
    }

    /**
     * This is kept only in memory, unlike the route.
     */
    var pendingPuzzle: String? = null

    fun request(payload: JSONObject, reply: (JSONObject?, JSONObject?) -> Unit): Job = viewModelScope.launch {
        try {
            reply(repository.request(payload), null)
        } catch (e: Exception) {
            // It is rethrown so cancellation ends the coroutine instead of being reported as a
            // network error.
            if (e is CancellationException) throw e
            // Every other exception becomes the same NETWORK_UNAVAILABLE error, whatever its
            // cause.
            reply(
                null,
                JSONObject().put("code", "NETWORK_UNAVAILABLE")
                    .put("message", getApplication<Application>().getString(R.string.network_failed))
            )
        }
    }
}
