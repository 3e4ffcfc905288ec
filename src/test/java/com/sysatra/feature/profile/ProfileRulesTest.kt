/*
 * Checks profile rules that need no screen: when the profile tab shows its dot, when the
 * rebind-phone state lets a code be sent or confirmed, and which copy kind the membership and
 * credit lines pick. Robolectric runs the class so that Dispatchers.Main and the main Looper
 * exist. The badge view model's flow is collected on that dispatcher, and the Looper is idled
 * after each store change before the value is read.
 */
package com.sysatra.feature.profile

import android.app.Application
import android.os.Looper
import com.sysatra.feature.shared.InboxPendingCountStore
import com.sysatra.feature.shared.ProfileTabBadgeLogic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileRulesTest {
    @Test
    fun profileTabDotShowsWhileAnythingIsPending() {
        // In these three cases the dot shows when either count is above zero and stays off when
        // both are zero.
        assertFalse(ProfileTabBadgeLogic.showDot(0, 0))
        assertTrue(ProfileTabBadgeLogic.showDot(1, 0))
        assertTrue(ProfileTabBadgeLogic.showDot(0, 3))

        // The tab's view model follows the shared counts; negative counts are clamped to zero.
        val store = InboxPendingCountStore()
        val model = ProfileTabBadgeViewModel(store)
        val scope = CoroutineScope(Dispatchers.Main)
        // hasPending is collected on the main dispatcher so its value follows the store; the scope
        // is cancelled at the end so the collection does not outlive the test.
        model.hasPending.launchIn(scope)
        store.setFamilyPendingJoinCount(2)
        // Idling the main Looper runs the queued collection work, so the value read next reflects
        // the count just set.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.hasPending.value)
        // -1 must turn the dot off again after the earlier 2, not leave it on.
        store.setFamilyPendingJoinCount(-1)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(model.hasPending.value)
        scope.cancel()
    }

    @Test
    fun rebindPhoneSendsAndConfirmsOnlyWithCompleteInput() {
        // Eleven digits can be sent; ten, as in the next line, cannot.
        val typed = RebindPhoneUiState(phoneDigits = "13812345678")
        assertTrue(typed.canSend)
        assertFalse(typed.copy(phoneDigits = "1381234567").canSend)
        // A running countdown or an already sent code blocks another send.
        assertFalse(typed.copy(countdown = 30).canSend)
        assertFalse(typed.copy(codeSent = true).canSend)

        // Confirming needs a six-digit code and a sent code, and is refused while a confirmation
        // is running; a five-digit code or codeSent false each fail.
        assertFalse(typed.copy(code = "123456").canConfirm)
        assertTrue(typed.copy(code = "123456", codeSent = true).canConfirm)
        assertFalse(typed.copy(code = "12345", codeSent = true).canConfirm)
        assertFalse(typed.copy(code = "123456", codeSent = true, isConfirming = true).canConfirm)
    }

    @Test
    fun membershipAndCreditCopyFollowTheEntitlement() {
        // The helper always passes 1 and "Plus" as the fourth and sixth arguments, so only the
        // frozen flag, tier, share flag and maximum vary between cases.
        fun kind(frozen: Boolean, tier: String?, canShare: Boolean? = true, max: Int = 3) =
            ProfileCopy.membershipSubtitleKind(frozen, tier, canShare, 1, max, "Plus")
        // Frozen wins over a known tier, and a null tier falls back; "FREE" and "free" both read
        // as free, so tier matching ignores case; FreeWithSlots carries the 1 and 3 passed in, and
        // a maximum of 0 puts a free account at its cap.
        assertEquals(MembershipSubtitleKind.CloudFrozen, kind(true, "plus"))
        assertEquals(MembershipSubtitleKind.Fallback, kind(false, null))
        assertEquals(MembershipSubtitleKind.FreeWithSlots(1, 3), kind(false, "FREE"))
        assertEquals(MembershipSubtitleKind.FreeAtCap, kind(false, "free", max = 0))
        assertEquals(MembershipSubtitleKind.CurrentTier("Plus"), kind(false, "plus"))

        // With the tier unknown the fallback is chosen even though 9 is spendable.
        assertEquals(CreditRechargeKind.Fallback, ProfileCopy.creditRechargeKind(tierKnown = false, spendableTotal = 9))
        assertEquals(CreditRechargeKind.Balance(9), ProfileCopy.creditRechargeKind(tierKnown = true, spendableTotal = 9))
        // Eight members leave no invite slots.
        assertEquals(0, ProfileCopy.remainingInviteSlots(memberCount = 8))
    }
}
