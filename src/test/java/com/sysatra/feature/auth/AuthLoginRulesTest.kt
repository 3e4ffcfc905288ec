/*
 * Checks the sign-in rules on their own, without a screen: phone normalization, digit grouping,
 * button enabling, the resend countdown, session reset and error-to-message mapping. Each test
 * builds its own PhoneSignInSessionState where it needs one. The only shared step is idling the
 * main looper after each test.
 */
package com.sysatra.feature.auth

import android.app.Application
import android.os.Looper
import com.sysatra.core.network.ApiException
import com.sysatra.feature.auth.wechat.WeChatAuthException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthLoginRulesTest {
    /**
     * Snapshot-state writes outside a composition make Compose post its apply notifications to the
     * main looper; run them before the sandbox, shared with later Compose tests, drops the looper's
     * queue and leaves Compose's main dispatcher waiting for a message that never comes.
     */
    @After
    fun runPendingMainLooperWork() {
        // Runs every task queued on the shadow main looper at this point.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun phoneNumbersNormalizeToE164() {
        // The login sheets prepend the fixed +86 to the 11 typed digits.
        assertEquals("+8613812345678", normalizePhoneE164("+8613812345678"))
        // Spaces and hyphens are stripped before the check.
        assertEquals("+8613812345678", normalizePhoneE164("138 1234-5678"))
        // A leading 86 without a plus still gets the plus.
        assertEquals("+8613812345678", normalizePhoneE164("8613812345678"))
        // A prefix with no digits after it, a short number and empty input all give null.
        assertNull(normalizePhoneE164("+86"))
        assertNull(normalizePhoneE164("12345"))
        assertNull(normalizePhoneE164(""))
    }

    @Test
    fun phoneDigitsAreGroupedThreeFourFour() {
        // Partial groups are kept as typed, so three digits stay ungrouped.
        assertEquals("138", formatPhoneDigits("138"))
        assertEquals("138 1234", formatPhoneDigits("1381234"))
        assertEquals("138 1234 5678", formatPhoneDigits("13812345678"))
        // Digits past eleven are dropped.
        assertEquals("138 1234 5678", formatPhoneDigits("138123456789"))
    }

    @Test
    fun loginButtonsNeedNetworkAndNoRequestInFlight() {
        // Enabled only when online and not loading; the offline banner shows exactly when offline.
        assertTrue(AuthLoginPolicy.buttonsEnabled(isOnline = true, isLoading = false))
        assertFalse(AuthLoginPolicy.buttonsEnabled(isOnline = false, isLoading = false))
        assertFalse(AuthLoginPolicy.buttonsEnabled(isOnline = true, isLoading = true))
        assertTrue(AuthLoginPolicy.shouldShowOfflineBanner(isOnline = false))
        assertFalse(AuthLoginPolicy.shouldShowOfflineBanner(isOnline = true))
    }

    @Test
    fun resendCountdownRunsFromItsEndTime() {
        val state = PhoneSignInSessionState()
        state.startCountdown(60, nowElapsed = 1_000L)
        // The end time is now plus 60 × 1000 ms: 1,000 + 60,000 = 61,000.
        assertEquals(61_000L, state.countdownEndsAtElapsed)
        assertEquals(60, state.remainingSeconds)
        // 1,999 ms left shows 1; past the end shows 0.
        state.syncRemaining(nowElapsed = 59_001L)
        // 61,000 − 59,001 = 1,999 ms, shown as 1, so partial seconds are dropped rather than
        // rounded up.
        assertEquals(1, state.remainingSeconds)
        state.syncRemaining(nowElapsed = 70_000L)
        // 70,000 is past 61,000, and the count stops at 0 instead of going negative.
        assertEquals(0, state.remainingSeconds)
        // A zero or negative start still runs for one second.
        state.startCountdown(0, nowElapsed = 0L)
        // Starting at 0 still gives 1 remaining second.
        assertEquals(1, state.remainingSeconds)
        // The helper clamps to 0 once now has passed the end time.
        assertEquals(0, phoneSignInRemainingSeconds(endsAtElapsed = 0L, nowElapsed = 5L))
    }

    @Test
    fun successClearsTheWholePhoneSession() {
        val state = PhoneSignInSessionState()
        state.phoneDigits = "13812345678"
        state.code = "123456"
        state.codeSent = true
        state.localError = AuthUiError.LoginFailed
        // Every field is set before the reset, so the asserts show each one being cleared.
        state.startCountdown(60, nowElapsed = 0L)

        state.clearAfterSuccess()

        assertEquals("", state.phoneDigits)
        assertEquals("", state.code)
        assertFalse(state.codeSent)
        assertNull(state.localError)
        // The end time goes back to 0 as well as the shown count, so a later sync cannot bring the
        // countdown back.
        assertEquals(0L, state.countdownEndsAtElapsed)
        assertEquals(0, state.remainingSeconds)
    }

    @Test
    fun errorsMapToTheirMessages() {
        // A 401 is told apart by its message: one phrase means a wrong SMS code, another means an
        // expired WeChat session.
        assertEquals(AuthUiError.InvalidSmsCode, authUiErrorOf(ApiException(401, "Invalid code")))
        assertEquals(AuthUiError.WeChatSessionExpired, authUiErrorOf(ApiException(401, "wechat session expired")))
        // A 401 without either phrase is a plain request failure.
        assertEquals(AuthUiError.RequestFailed, authUiErrorOf(ApiException(401, "unauthorized")))
        // A 503 means the WeChat server is unconfigured only with this message. Other 503s are
        // plain request failures.
        assertEquals(AuthUiError.WeChatServerUnconfigured, authUiErrorOf(ApiException(503, "WeChat login disabled")))
        assertEquals(AuthUiError.RequestFailed, authUiErrorOf(ApiException(503, "maintenance")))
        // Any 409 means the WeChat account is already bound, whatever the message says.
        assertEquals(AuthUiError.WeChatAlreadyBound, authUiErrorOf(ApiException(409, "anything")))
        // Each WeChatAuthException case maps to its own error. Failed maps the same way whatever
        // text it carries.
        assertEquals(AuthUiError.WeChatNotInstalled, authUiErrorOf(WeChatAuthException.NotInstalled))
        assertEquals(AuthUiError.WeChatNotConfigured, authUiErrorOf(WeChatAuthException.NotConfigured))
        assertEquals(AuthUiError.WeChatCancelled, authUiErrorOf(WeChatAuthException.Cancelled))
        assertEquals(AuthUiError.WeChatAuthFailed, authUiErrorOf(WeChatAuthException.Failed("x")))
        // Any other exception falls back to OperationFailed.
        assertEquals(AuthUiError.OperationFailed, authUiErrorOf(IllegalStateException("boom")))
    }
}
