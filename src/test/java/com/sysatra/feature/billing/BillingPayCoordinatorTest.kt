/*
 * Runs a plus yearly purchaseSubscription through BillingPayCoordinator with a RecordingWeChat
 * gateway. Each phase handed to the progress callback is collected, along with any exception
 * thrown. RecordingWeChat counts launchPay calls, so the tests can show that the coordinator never
 * reached WeChat.
 */
package com.sysatra.feature.billing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A purchase only ends in Success once the server says the order is fulfilled: against the
 * stand-in (which never takes payment) every path ends unpaid, without handing WeChat bad params.
 */
@RunWith(RobolectricTestRunner::class)
class BillingPayCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    private val pending = PendingPaymentStore(context)

    /**
     * Answers Success to any launch and counts the calls. It never reports a pending pay and
     * declines completePendingPay.
     */
    private class RecordingWeChat(private val available: Boolean) : WeChatPayGateway {
        var launches = 0
        override fun isAvailable() = available
        override fun hasPendingPay() = false
        override suspend fun launchPay(params: WeChatAppPayParams): WeChatPayResult {
            launches++
            return WeChatPayResult.Success
        }
        override fun completePendingPay(result: WeChatPayResult) = false
    }

    /**
     * A new account and a cleared pending store come first, so pending.read() reflects only this
     * purchase. runCatching returns the thrown error, and phases holds every phase reported up to
     * that point.
     */
    private fun purchase(weChat: WeChatPayGateway): Pair<List<BillingPayPhase>, Throwable?> = runBlocking {
        backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
        pending.clear()
        val phases = mutableListOf<BillingPayPhase>()
        val coordinator = BillingPayCoordinator(backend.repository, pending, weChat, BillingPayLaunchTracker())
        val error = runCatching { coordinator.purchaseSubscription("plus", "yearly") { phase, _ -> phases += phase } }.exceptionOrNull()
        phases to error
    }

    @Test
    fun withoutWeChatThePurchaseFailsBeforeAnOrderIsCreated() {
        val (phases, error) = purchase(RecordingWeChat(available = false))
        // With WeChat unavailable, the purchase throws IllegalStateException right after Checking.
        // No order is created and nothing is saved as pending.
        assertTrue(error is IllegalStateException)
        assertEquals(listOf(BillingPayPhase.Checking, BillingPayPhase.Failed), phases)
        assertNull(runBlocking { pending.read() })
    }

    @Test
    fun anOrderWithoutPayParamsFailsWithoutLaunchingWeChatAndIsKeptForRecovery() {
        val weChat = RecordingWeChat(available = true)
        val (phases, error) = purchase(weChat)
        // With WeChat available, the order is created and saved as pending. The purchase still
        // fails, without any launch, and the tier stays free.
        assertTrue(error is IllegalStateException)
        assertEquals(listOf(BillingPayPhase.Checking, BillingPayPhase.Creating, BillingPayPhase.Failed), phases)
        assertEquals(0, weChat.launches)
        assertEquals("subscription", runBlocking { pending.read() }?.kind)
        assertEquals("free", runBlocking { backend.repository.fetchEntitlement() }.tier)
    }
}
