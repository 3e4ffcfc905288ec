/*
 * Checks the app's WeChat and Douyin hand-offs in a build with no WeChat app id. WeChat login, pay
 * and mini-program sharing report themselves unavailable and end at once, without waiting on
 * WeChat. Both WeChat callback activities finish after a response. A Douyin callback activity
 * started with an empty intent resolves a waiting share as false and records a failure.
 */
package com.sysatra.app.wxapi

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.douyin.DouyinShareCallbackDispatcher
import com.sysatra.app.douyinapi.DouYinEntryActivity
import com.sysatra.app.payment.RealWeChatPayGateway
import com.sysatra.feature.albums.WeChatMiniProgramShareUnavailable
import com.sysatra.feature.billing.WeChatAppPayParams
import com.sysatra.feature.billing.WeChatPayResult
import com.tencent.mm.opensdk.modelpay.PayResp
import dagger.hilt.android.EntryPointAccessors
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's side of the WeChat and Douyin hand-offs: its Hilt-bound WeChat login and pay with no
 * WeChat app id in this build, and the callback activities those SDKs return to.
 */
@RunWith(RobolectricTestRunner::class)
class PlatformCallbacksAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun withoutAWeChatAppIdNoWeChatLoginIsOfferedAndPayAndShareEndAtOnce() = runBlocking {
        // The login coordinator is taken from the app's Hilt graph.
        assertFalse(EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).weChatLoginCoordinator().isWeChatAvailable())

        val pay = RealWeChatPayGateway()
        assertFalse(pay.isAvailable())
        // `launchPay` returns at once with `Failed("微信未配置")` for any parameters, and the parameter
        // values here are arbitrary.
        assertEquals(
            WeChatPayResult.Failed("微信未配置"),
            pay.launchPay(WeChatAppPayParams("wx1", "p", "prepay_1", "Sign=WXPay", "n", "1", "s")),
        )
        // No pay is left pending after that failure.
        assertFalse(pay.hasPendingPay())

        val card = RealWeChatMiniProgramShareGateway()
        assertFalse(card.isAvailable)
        val cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // `assertThrows` takes a non-suspending block, so the suspending share call is wrapped in
        // its own `runBlocking`.
        assertThrows(WeChatMiniProgramShareUnavailable::class.java) {
            runBlocking { card.shareAlbumInvite("tok", "https://app-host.example/a/tok", "春游", cover) }
        }
        // Makes the block, and so the test method, return `Unit`, because JUnit 4 test methods
        // must return void.
        Unit
    }

    @Test
    fun theWeChatCallbackScreensCloseOnEveryAnswer() {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).setup().get()
        // A default `PayResp` is enough, and the same response is given to both activities.
        entry.onResp(PayResp())
        assertTrue(entry.isFinishing)

        val payEntry = Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent()).setup().get()
        payEntry.onResp(PayResp())
        assertTrue(payEntry.isFinishing)
    }

    @Test
    fun anUnreadableDouyinCallbackEndsTheWaitingShareAsFailed() = runBlocking {
        // `UNDISPATCHED` runs the block on this thread up to its first suspension, so the
        // continuation is registered before the activity starts. `Dispatchers.Default` means
        // resuming it does not need the blocked `runBlocking` thread.
        val share = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            suspendCoroutine { DouyinShareCallbackDispatcher.register(it) }
        }

        // An empty intent gives the activity no callback data to read.
        val entry = Robolectric.buildActivity(DouYinEntryActivity::class.java, Intent()).setup().get()

        // The registered continuation was resumed with false.
        assertFalse(share.await())
        assertTrue(entry.isFinishing)
        assertNotNull(DouyinShareCallbackDispatcher.consumeLastFailure())
    }
}
