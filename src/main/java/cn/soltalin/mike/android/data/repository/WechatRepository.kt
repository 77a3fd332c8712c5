/*
 * Runs a WeChat sign-in. login sends an authorization request that carries a random state and
 * keeps a single pending callback. onResponse receives the SDK's reply and checks its state and
 * age, then answers with either a JSON holding the auth code or a JSON error. Every reply call
 * passes (result, error) with exactly one of the two non-null.
 */
package cn.soltalin.mike.android.data.repository

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import cn.soltalin.mike.android.R
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

object WechatRepository {
    private const val WECHAT_APP_ID = ""

    /**
     * started uses elapsedRealtime, which is not affected by changes to the wall clock.
     */
    private data class Pending(val state: String, val started: Long, val reply: (JSONObject?, JSONObject?) -> Unit)

    private var pending: Pending? = null

    fun login(context: Context, reply: (JSONObject?, JSONObject?) -> Unit) {
        if (WECHAT_APP_ID.isBlank()) {
            reply(null, error(context, "WECHAT_NOT_CONFIGURED", R.string.wechat_unconfigured))
            return
        }
        // A newer login ends the older one with WECHAT_CANCELLED, so each callback is still
        // answered once.
        pending?.reply?.invoke(null, error(context, "WECHAT_CANCELLED", R.string.wechat_cancelled))
        pending = null
        val api = WXAPIFactory.createWXAPI(context.applicationContext, WECHAT_APP_ID, true)
        api.registerApp(WECHAT_APP_ID)
        if (!api.isWXAppInstalled) { reply(null, error(context, "WECHAT_NOT_INSTALLED", R.string.wechat_missing)); return }
        // Thirty-two random bytes encode to 44 URL-safe Base64 characters with no line break.
        val state = Base64.encodeToString(ByteArray(32).also(SecureRandom()::nextBytes), Base64.URL_SAFE or Base64.NO_WRAP)
        pending = Pending(state, SystemClock.elapsedRealtime(), reply)
        val request = SendAuth.Req().apply { scope = "snsapi_userinfo"; this.state = state }
        // The pending entry is cleared before replying, so a late SDK response is ignored.
        if (!api.sendReq(request)) { pending = null; reply(null, error(context, "WECHAT_SEND_FAILED", R.string.wechat_failed)) }
    }

    fun onResponse(context: Context, response: BaseResp) {
        val current = pending ?: return
        // Clearing the entry first means a second response for the same request returns early.
        pending = null
        val auth = response as? SendAuth.Resp
        val elapsed = SystemClock.elapsedRealtime() - current.started
        // The reply must carry the state that was sent and arrive within five minutes.
        val matches = auth != null && elapsed in 0..300_000L && MessageDigest.isEqual(current.state.toByteArray(), auth.state.orEmpty().toByteArray())
        if (!matches) { current.reply(null, error(context, "WECHAT_INVALID_STATE", R.string.wechat_failed)); return }
        when {
            // Success needs errCode 0 and a non-blank code; errCode 0 with a blank code falls
            // through to WECHAT_AUTH_FAILED.
            response.errCode == 0 && !auth?.code.isNullOrBlank() -> current.reply(JSONObject().put("code", auth?.code), null)
            response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> current.reply(null, error(context, "USER_CANCELLED", R.string.wechat_cancelled))
            else -> current.reply(null, error(context, "WECHAT_AUTH_FAILED", R.string.wechat_failed))
        }
    }

    /**
     * The message comes from a string resource, resolved in the current locale.
     */
    private fun error(context: Context, code: String, message: Int) = JSONObject().put("code", code).put("message", context.getString(message))
}
