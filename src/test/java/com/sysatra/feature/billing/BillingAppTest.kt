/*
 * Runs the membership, recharge and cloud storage view models, and pay recovery on return to the
 * app, against a StandInBackend's repository. Each test signs in with a fresh number and clears
 * the PendingPaymentStore first. View model state is read with awaitOnMain, which waits until a
 * selector over the state flow returns non-null. Purchases go through a BillingPayCoordinator.
 * Each one is expected to end on a visible Failed pay sheet with the account unchanged. Main
 * looper work is drained after each test.
 */
package com.sysatra.feature.billing

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.payment.RealWeChatPayGateway
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipCatalog
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Membership, recharge, cloud storage and pay recovery through their view models / services and the
 * app's repository, against the stand-in server (which never takes payment: every user stays free).
 */
@RunWith(RobolectricTestRunner::class)
class BillingAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    private val repository = backend.repository
    /**
     * Built on the app context. signIn clears it, so no test starts with a payment saved by an
     * earlier one.
     */
    private val pending = PendingPaymentStore(context)

    private fun signIn() = runBlocking {
        backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
        pending.clear()
    }

    /**
     * Uses the real gateway and a fresh launch tracker unless a test passes its own.
     */
    private fun coordinator(weChat: WeChatPayGateway = RealWeChatPayGateway(), tracker: BillingPayLaunchTracker = BillingPayLaunchTracker()) =
        BillingPayCoordinator(repository, pending, weChat, tracker)

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aFreeUserIsOfferedPlusYearlyAndASubscriptionEndsUnpaid() {
        signIn()
        val vm = MembershipViewModel(repository, BillingEntitlementCache(repository), coordinator())
        vm.refresh()
        // Waits for the first state that has finished loading and holds an entitlement.
        val state = awaitOnMain(vm.uiState, "membership page") { s -> s.takeIf { !s.loading && s.entitlement != null } }
        assertNull(state.error)
        assertFalse(state.memberMode)
        assertEquals("free", state.currentTier)
        // A free user starts on plus with yearly billing selected.
        assertEquals("plus" to "yearly", state.selectedTier to state.selectedPeriod)
        assertTrue(state.multiPeriodSelectable)
        // The stand-in lists no subscription SKUs: the catalogue's placeholder price shows.
        assertEquals("¥168", state.checkout.displayPriceYuan)
        // The tier is passed in upper case and the state holds "family", so the tier is stored in
        // lower case.
        vm.selectTier("FAMILY")
        vm.selectPeriod("monthly")
        assertEquals("family", vm.uiState.value.selectedTier)
        assertEquals("¥38", vm.uiState.value.checkout.displayPriceYuan)

        // With no payment taken, the sheet ends Failed, no toast is set and the tier stays free.
        vm.purchaseSelectedSubscription()
        awaitOnMain(vm.uiState, "failed pay sheet") { s -> s.payState.takeIf { it.visible && it.phase == BillingPayPhase.Failed } }
        assertNull(vm.uiState.value.toast)
        assertEquals("free", runBlocking { repository.fetchEntitlement() }.tier)
    }

    @Test
    fun rechargeShowsSpendableCreditsAndCatalogPacksAndABuyEndsUnpaid() {
        signIn()
        val vm = RechargeViewModel(repository, BillingEntitlementCache(repository), coordinator())
        vm.refresh()
        // Waits until loading is over and the credit balance has arrived.
        val state = awaitOnMain(vm.uiState, "recharge page") { s -> s.takeIf { !s.isLoading && s.credit != null } }
        val credit = runBlocking { repository.fetchCreditBalance() }
        // The summary's wallet total must match the balance fetched straight from the repository.
        assertEquals(credit.balanceTotal, state.creditSummary?.walletTotal)
        // A free user sees the membership upsell, and no debt is listed.
        assertTrue(state.showMembershipUpsell)
        assertTrue(state.creditDebtLines.isEmpty())
        // The stand-in lists no recharge SKU: the catalogue's packs show, the last one preselected.
        assertEquals(state.skus.last().id, state.selectedSkuId)

        vm.purchaseSelected()
        awaitOnMain(vm.uiState, "failed pay sheet") { s -> s.payState.takeIf { it.visible && it.phase == BillingPayPhase.Failed } }
        assertNull(vm.uiState.value.toast)
        // The failed buy leaves the credit balance unchanged.
        assertEquals(credit.balanceTotal, runBlocking { repository.fetchCreditBalance() }.balanceTotal)
    }

    @Test
    fun cloudStorageReleasesAnAlbumsSharePhotosAndReportsAFailedRelease() {
        signIn()
        // A new private album, so releasing it frees nothing.
        val album = runBlocking { repository.createAlbum("Trip", visibility = "private") }
        val vm = CloudStorageManagementViewModel(repository, BillingEntitlementCache(repository))
        vm.refresh()
        val detail = awaitOnMain(vm.uiState, "usage") { s -> s.detail.takeIf { !s.isLoading } }
        assertTrue(detail.quotaBytes > 0)

        vm.requestRelease(com.sysatra.core.model.CloudAlbumShareBreakdownItemDto(albumId = album.id, title = "Trip"))
        // confirmRelease acts on the album stored by requestRelease and clears it once done.
        vm.confirmRelease()
        val done = awaitOnMain(vm.uiState, "release toast") { s -> s.toast.takeIf { !s.isReleasing } }
        // The toast's arguments are a count of 0 and the formatted size of 0 bytes, because the
        // new album shared nothing.
        assertEquals(BillingToast.Res(R.string.cloudstorage_manage_release_done, listOf(0, MembershipCatalog.formatBytes(0))), done)
        assertNull(vm.uiState.value.pendingReleaseAlbum)

        vm.clearToast()
        // An album id the server does not know makes the release fail.
        vm.requestRelease(com.sysatra.core.model.CloudAlbumShareBreakdownItemDto(albumId = "no-such-album"))
        vm.confirmRelease()
        val failed = awaitOnMain(vm.uiState, "failure toast") { s -> s.toast.takeIf { !s.isReleasing } }
        // The failure toast carries no arguments.
        assertEquals(BillingToast.Res(R.string.cloudstorage_manage_release_failed), failed)
    }

    /**
     * A pay is left waiting. hasPendingPay stays true until completePendingPay stores the result,
     * and the test then reads that result.
     */
    private class PendingWeChat : WeChatPayGateway {
        var completed: WeChatPayResult? = null
        override fun isAvailable() = true
        override fun hasPendingPay() = completed == null
        override suspend fun launchPay(params: WeChatAppPayParams): WeChatPayResult = WeChatPayResult.Cancelled
        override fun completePendingPay(result: WeChatPayResult): Boolean {
            completed = result
            return true
        }
    }

    @Test
    fun aPayLeftPendingIsSettledFromTheServerOnReturnToTheApp() {
        signIn()
        // A real order on the server, saved as pending the way the pay flow saves one before
        // launching WeChat.
        val order = runBlocking { repository.createRechargeOrder("credits_100", "wechat") }
        runBlocking { pending.save(order.orderNo, order.amountFen, "wechat", "recharge") }
        val weChat = PendingWeChat()
        // Marks a launch as sent. The test expects recovery to clear it.
        val tracker = BillingPayLaunchTracker().apply { onLaunchSent() }
        val recovery = BillingPayForegroundRecovery(weChat, pending, repository, tracker)

        // The stand-in closes the order unpaid: the waiting pay ends Cancelled, never Success.
        recovery.onStart(ProcessLifecycleOwner.get())
        // The flow is a fixed Unit, so the selector's check of weChat.completed alone decides when
        // the wait ends.
        awaitOnMain(kotlinx.coroutines.flow.MutableStateFlow(Unit), "settled pay") { weChat.completed }
        assertEquals(WeChatPayResult.Cancelled, weChat.completed)
        // After settling, the tracker no longer shows a launch, and the server has the order as
        // closed.
        assertFalse(tracker.launchSent)
        assertEquals("closed", runBlocking { repository.fetchBillingOrder(order.orderNo) }.status)
    }
}
