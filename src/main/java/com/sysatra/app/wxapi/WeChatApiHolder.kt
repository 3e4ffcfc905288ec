/*
 * Wraps one process-wide WeChat SDK handle for sharing, login and payment, and turns the SDK's
 * callback replies into suspending calls. register must run first. Until it stores the handle, the
 * send methods return false and the suspending calls fail at once. requestAuth and awaitPayResult
 * park their continuation in a volatile field. A later reply passed to handleAuthResponse or
 * handlePayResponse takes that continuation and resumes it. At most one login and one payment wait
 * at a time, because a new request cancels the one it replaces.
 */
package com.sysatra.app.wxapi

import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysatra.core.common.Config
import com.sysatra.feature.auth.wechat.WeChatAuthException
import com.sysatra.feature.billing.WeChatAppPayParams
import com.sysatra.feature.billing.WeChatPayResult
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fifteen minutes (15 × 60,000 ms = 900,000 ms) is the longest launchPay waits for a payment
 * reply.
 */
private const val PAY_RESULT_TIMEOUT_MS = 15 * 60_000L

private const val TAG = "WeChatApiHolder"

object WeChatApiHolder {
    /**
     * Null until register succeeds; every method treats null as a soft failure rather than
     * throwing.
     */
    @Volatile
    private var api: IWXAPI? = null

    /**
     * Holds the login call that handleAuthResponse will resume; a new requestAuth cancels and
     * replaces it.
     */
    @Volatile
    private var authContinuation: CancellableContinuation<String>? = null

    /**
     * Holds the payment call that handlePayResponse or completePendingPay will resume; each swap
     * and take happens under payLock.
     */
    @Volatile
    private var payContinuation: CancellableContinuation<WeChatPayResult>? = null

    private val payLock = Any()

    fun register(context: Context) {
        // When configuration is off, api stays null, so sharing, login and payment all fail
        // softly.
        if (!Config.wechatConfigured) return
        // The application context keeps this long-lived singleton from holding on to an Activity.
        val factory = WXAPIFactory.createWXAPI(context.applicationContext, "YOUR_WECHAT_APP_ID", true)
        factory.registerApp("YOUR_WECHAT_APP_ID")
        api = factory
    }

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        api?.handleIntent(intent, handler)
    }

    /**
     * Returns false both when WeChat is absent and when register never stored a handle.
     */
    fun isWeChatInstalled(): Boolean = api?.isWXAppInstalled == true

    fun sendMiniProgramCard(
        userName: String,
        path: String,
        webpageUrl: String,
        cardTitle: String,
        hdImageData: ByteArray,
    ): Boolean {
        val wxApi = api ?: return false
        // A true result only means the SDK accepted the request, not that the card was sent.
        if (!wxApi.isWXAppInstalled) return false
        val mini = WXMiniProgramObject().apply {
            this.webpageUrl = webpageUrl
            this.userName = userName
            this.path = path
            miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            withShareTicket = true
        }
        val msg = WXMediaMessage(mini).apply {
            title = cardTitle
            thumbData = hdImageData
        }
        val req = SendMessageToWX.Req().apply {
            // A millisecond timestamp tags the request, so two cards sent in the same millisecond
            // share a tag.
            transaction = "mp_${System.currentTimeMillis()}"
            message = msg
            scene = SendMessageToWX.Req.WXSceneSession
        }
        return wxApi.sendReq(req)
    }

    /** 分享网页到微信好友 */
    fun sendWebpage(
        url: String,
        title: String,
        description: String,
        thumbData: ByteArray,
    ): Boolean {
        val wxApi = api ?: return false
        if (!wxApi.isWXAppInstalled) return false
        val webpage = WXWebpageObject().apply { webpageUrl = url }
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = description
            this.thumbData = thumbData
        }
        val req = SendMessageToWX.Req().apply {
            transaction = "web_${System.currentTimeMillis()}"
            message = msg
            scene = SendMessageToWX.Req.WXSceneSession
        }
        return wxApi.sendReq(req)
    }

    /**
     * Suspends until handleAuthResponse supplies the authorization code, or fails with
     * WeChatAuthException. A missing handle or a missing app fails before anything is stored.
     */
    suspend fun requestAuth(): String = suspendCancellableCoroutine { cont ->
        val wxApi = api
        if (wxApi == null) {
            cont.resumeWithException(WeChatAuthException.NotConfigured)
            return@suspendCancellableCoroutine
        }
        if (!wxApi.isWXAppInstalled) {
            cont.resumeWithException(WeChatAuthException.NotInstalled)
            return@suspendCancellableCoroutine
        }
        // A second login cancels the first caller's wait, so only the newest continuation receives
        // the reply.
        authContinuation?.cancel()
        authContinuation = cont
        // Clears the field on cancellation, so a late reply is ignored instead of resuming a
        // finished call.
        cont.invokeOnCancellation {
            authContinuation = null
        }
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = UUID.randomUUID().toString()
        }
        // If sendReq returns false, WeChat was not opened and no reply will come, so the wait ends
        // here with an error.
        if (!wxApi.sendReq(req)) {
            authContinuation = null
            cont.resumeWithException(WeChatAuthException.Failed("无法拉起微信"))
        }
    }

    /**
     * On timeout, withTimeoutOrNull cancels the inner wait and returns null. This method then
     * reports Failed instead of throwing.
     */
    suspend fun launchPay(params: WeChatAppPayParams): WeChatPayResult {
        val result = withTimeoutOrNull(PAY_RESULT_TIMEOUT_MS) {
            awaitPayResult(params)
        }
        if (result != null) return result
        Log.w(TAG, "launchPay timeout after ${PAY_RESULT_TIMEOUT_MS}ms")
        payContinuation?.cancel()
        payContinuation = null
        return WeChatPayResult.Failed("等待微信支付结果超时")
    }

    private suspend fun awaitPayResult(params: WeChatAppPayParams): WeChatPayResult =
        suspendCancellableCoroutine { cont ->
            val wxApi = api
            if (wxApi == null) {
                cont.resume(WeChatPayResult.Failed("微信未配置"))
                return@suspendCancellableCoroutine
            }
            if (!wxApi.isWXAppInstalled) {
                cont.resume(WeChatPayResult.Failed("请先安装微信"))
                return@suspendCancellableCoroutine
            }
            // Under the lock, this swap cannot interleave with the take in handlePayResponse or
            // completePendingPay.
            synchronized(payLock) {
                payContinuation?.cancel()
                payContinuation = cont
            }
            cont.invokeOnCancellation {
                synchronized(payLock) {
                    // The identity check stops an older request's cancellation from clearing a
                    // newer request's continuation.
                    if (payContinuation === cont) {
                        payContinuation = null
                    }
                }
            }
            val req = PayReq().apply {
                appId = params.appId
                partnerId = params.partnerId
                prepayId = params.prepayId
                packageValue = params.packageValue
                nonceStr = params.nonceStr
                timeStamp = params.timeStamp
                sign = params.sign
            }
            // A refused send means no reply will arrive, so the field is released before the call
            // resumes with Failed.
            if (!wxApi.sendReq(req)) {
                synchronized(payLock) {
                    if (payContinuation === cont) {
                        payContinuation = null
                    }
                }
                cont.resume(WeChatPayResult.Failed("无法拉起微信支付"))
                return@suspendCancellableCoroutine
            }
            Log.i(TAG, "launchPay sent prepayId=${params.prepayId}")
        }

    fun hasPendingPay(): Boolean = synchronized(payLock) { payContinuation != null }

    /**
     * Resumes the pending payment with a result from outside the SDK callback. It returns false
     * when nothing is pending or the taken continuation is no longer active; in both cases the
     * field ends up cleared.
     */
    fun completePendingPay(result: WeChatPayResult): Boolean {
        val cont = synchronized(payLock) {
            val pending = payContinuation ?: return false
            payContinuation = null
            pending
        }
        if (!cont.isActive) return false
        Log.i(TAG, "completePendingPay result=${result::class.simpleName}")
        cont.resume(result)
        return true
    }

    fun handlePayResponse(resp: PayResp) {
        Log.i(
            TAG,
            "handlePayResponse errCode=${resp.errCode} errStr=${resp.errStr} hasContinuation=${hasPendingPay()}",
        )
        // Taking and clearing under the lock means a reply and completePendingPay cannot both
        // resume one continuation; whichever comes second finds null and returns.
        val cont = synchronized(payLock) {
            val pending = payContinuation
            if (pending == null) {
                Log.w(TAG, "handlePayResponse dropped: no pending continuation")
                return
            }
            payContinuation = null
            pending
        }
        // ERR_OK maps to Success and user cancel maps to Cancelled. Any other code, for example -1
        // with a blank errStr, becomes Failed with the code in the message.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK ->
                cont.resume(WeChatPayResult.Success)
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                cont.resume(WeChatPayResult.Cancelled)
            else -> {
                val message = resp.errStr?.takeIf { it.isNotBlank() }
                    ?: "支付失败 (${resp.errCode})"
                cont.resume(WeChatPayResult.Failed(message))
            }
        }
    }

    /**
     * A reply with no waiting requestAuth is ignored. ERR_OK with a null or blank code still
     * fails.
     */
    fun handleAuthResponse(resp: SendAuth.Resp) {
        val cont = authContinuation ?: return
        authContinuation = null
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = resp.code
                if (code.isNullOrBlank()) {
                    cont.resumeWithException(WeChatAuthException.Failed("微信未返回授权码"))
                } else {
                    cont.resume(code)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                cont.resumeWithException(WeChatAuthException.Cancelled)
            }
            else -> {
                // When errStr is blank, the numeric errCode goes into the message so the failure
                // can still be told apart.
                val message = resp.errStr?.takeIf { it.isNotBlank() }
                    ?: "微信授权失败 (${resp.errCode})"
                cont.resumeWithException(WeChatAuthException.Failed(message))
            }
        }
    }
}
