/*
 * Receives WeChat Pay callbacks. Each intent, whether delivered at creation or re-delivered, is
 * logged and passed to WeChatApiHolder.handleIntent, which calls back into onResp. There the
 * response type and error code are logged, only a PayResp is forwarded to the holder, and the
 * activity finishes whatever arrived.
 */
package com.sysatra.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

private const val TAG = "WXPayEntryActivity"

/**
 * WeChat Pay returns here; the payment result reaches [onResp] via [WeChatApiHolder.handleIntent].
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the extras' key names are logged, not their values.
        Log.i(TAG, "onCreate action=${intent?.action} extras=${intent?.extras?.keySet()?.joinToString()}")
        WeChatApiHolder.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        Log.i(TAG, "onNewIntent")
        WeChatApiHolder.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        Log.i(TAG, "onResp type=${resp?.type} errCode=${resp?.errCode}")
        // Any non-pay response is logged above and otherwise ignored.
        when (resp) {
            is PayResp -> WeChatApiHolder.handlePayResponse(resp)
        }
        finish()
    }
}
