/*
 * Both onCreate and onNewIntent route the intent to handle, which closes the activity unless the
 * WeChat SDK accepts the intent. The SDK then calls onReq, which just finishes, or onResp, which
 * passes the response to WechatRepository before finishing.
 */
package cn.soltalin.mike.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.soltalin.mike.android.data.repository.WechatRepository

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// Empty in this build, so every incoming intent just closes the activity.
private const val WECHAT_APP_ID = ""

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state); handle(intent)
    }
    /**
     * setIntent makes later reads of intent return this newest one.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handle(intent) }
    private fun handle(intent: Intent) {
        if (WECHAT_APP_ID.isBlank() || !WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true).handleIntent(intent, this)) finish()
    }
    override fun onReq(request: BaseReq) = finish()
    override fun onResp(response: BaseResp) { WechatRepository.onResponse(this, response); finish() }
}
