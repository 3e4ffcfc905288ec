/*
 * Receives WeChat SDK callbacks. Both a fresh launch and a re-delivered intent go to
 * WeChatApiHolder.handleIntent with this activity as the handler, which leads to onResp. There,
 * auth and pay responses are forwarded to the holder, and the activity finishes after any
 * response.
 */
package com.sysatra.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** WeChat returns here after SSO; incoming intents are handed to [WeChatApiHolder.handleIntent]. */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatApiHolder.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This keeps getIntent pointing at the newest delivery.
        setIntent(intent)
        WeChatApiHolder.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // Other response types are dropped, but the activity still finishes.
        when (resp) {
            is SendAuth.Resp -> WeChatApiHolder.handleAuthResponse(resp)
            is PayResp -> WeChatApiHolder.handlePayResponse(resp)
        }
        finish()
    }
}
