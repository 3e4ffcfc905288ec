/*
 * Receives the result Douyin sends back after a share and turns it into a true or false completion
 * of the waiting share call. onCreate hands the launching intent to the SDK, which calls onResp or
 * onErrorIntent on this handler. Both complete the dispatcher and finish the activity.
 */
package com.sysatra.app.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.sysatra.app.douyin.DouyinShareCallbackDispatcher

/** Receives Douyin Open SDK callbacks and forwards share results. */
class DouYinEntryActivity : Activity(), IApiEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DouYinOpenApiFactory.create(this).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // No host→Douyin requests expected on this seam.
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            // A missing response still completes with false, so the waiting call is not left
            // suspended.
            DouyinShareCallbackDispatcher.complete(false)
            finish()
            return
        }
        // 4 is the share response type.
        if (resp.type == 4) {
            // The cast assumes that a type-4 response is a Share.Response.
            val shareResp = resp as Share.Response
            DouyinShareCallbackDispatcher.logResult(
                errorCode = shareResp.errorCode,
                subErrorCode = shareResp.subErrorCode,
                errorMsg = shareResp.errorMsg,
            )
            // Only errorCode 0 counts as success. The codes are passed along so that a failure can
            // be read back later.
            DouyinShareCallbackDispatcher.complete(
                success = shareResp.errorCode == SUCCESS_ERROR_CODE,
                errorCode = shareResp.errorCode,
                subErrorCode = shareResp.subErrorCode,
                errorMsg = shareResp.errorMsg,
            )
        } else {
            DouyinShareCallbackDispatcher.complete(false)
        }
        // Finishing on every path keeps this activity from staying open.
        finish()
    }

    override fun onErrorIntent(intent: Intent?) {
        DouyinShareCallbackDispatcher.complete(false)
        finish()
    }

    private companion object {
        /** [Share.Response.errorCode] value for a successful share. */
        const val SUCCESS_ERROR_CODE = 0
    }
}
