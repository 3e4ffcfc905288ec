/*
 * Drives WeChatLoginCoordinator with WeChatAuthProvider objects built in each test, against a
 * StandInBackend, and checks uiState's step and error after each call. Tests that bind a phone
 * first send a code with sendPhoneCode through sendCode. They then read the code the server
 * recorded for that number and pass it to submitPhone. sendPhoneCode writes Compose state, so the
 * main looper is drained after every test.
 */
package com.sysatra.feature.auth

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.feature.auth.wechat.WeChatAuthException
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The WeChat login steps and the SMS code they send, through the app's repository and token store
 * against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeChatLoginCoordinatorTest {
    /**
     * Built again in setUp before every test. Tests still take phone numbers from
     * StandInBackend.freshPhoneDigits.
     */
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend(ApplicationProvider.getApplicationContext())
    }

    /** Runs what the state writes of sendPhoneCode posted to the main looper (see AuthLoginRulesTest). */
    @After
    fun runPendingMainLooperWork() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The device id is fixed, so the WeChat provider is the only thing that differs between tests.
     */
    private fun coordinator(provider: WeChatAuthProvider) =
        WeChatLoginCoordinator(backend.repository, provider, object : DeviceIdProvider {
            override fun deviceId(): String = "device-1"
        })

    /** WeChat installed and answering with [code]. */
    private fun weChatAnswering(code: String) = object : WeChatAuthProvider {
        override val isAvailable: Boolean = true
        override suspend fun authorize(): String = code
    }

    /**
     * Throwaway state holders are enough here. The countdown starts at 0, so the send goes
     * through, as smsCodeIsNotResentWhileTheCountdownRuns shows. The result is the server's last
     * code for the number, or null if none was sent.
     */
    private fun sendCode(e164: String) = runBlocking {
        sendPhoneCode(
            backend.repository,
            e164,
            mutableStateOf(false),
            mutableStateOf(null),
            mutableStateOf(false),
            mutableIntStateOf(0),
            mutableStateOf(""),
        )
        backend.server.lastSmsCode(e164)
    }

    @Test
    fun withoutWeChatInstalledTheFlowFailsWithThatMessage() = runBlocking {
        // Reports WeChat as unavailable, and also throws NotInstalled if authorize is still
        // called.
        val notInstalled = object : WeChatAuthProvider {
            override val isAvailable: Boolean = false
            override suspend fun authorize(): String = throw WeChatAuthException.NotInstalled
        }
        val coordinator = coordinator(notInstalled)
        assertFalse(coordinator.isWeChatAvailable())

        // onLoggedIn throws if it is called, so any login would fail the test.
        coordinator.beginIfNeeded(onLoggedIn = { error("no login") })

        assertEquals(WeChatLoginStep.Failed, coordinator.uiState.value.step)
        assertEquals(AuthUiError.WeChatNotInstalled, coordinator.uiState.value.error)
    }

    @Test
    fun cancellingAuthorizationResetsAndTellsTheCaller() = runBlocking {
        val cancelling = object : WeChatAuthProvider {
            override val isAvailable: Boolean = true
            override suspend fun authorize(): String = throw WeChatAuthException.Cancelled
        }
        val coordinator = coordinator(cancelling)
        var cancelled = false

        // A cancelled authorize runs onCancelled and never onLoggedIn.
        coordinator.beginIfNeeded(onLoggedIn = { error("no login") }, onCancelled = { cancelled = true })

        assertTrue(cancelled)
        // The state equals a default WeChatLoginUiState, so nothing from the attempt is left: no
        // step and no error.
        assertEquals(WeChatLoginUiState(), coordinator.uiState.value)
    }

    @Test
    fun aNewWeChatAccountBindsAPhoneThenLogsInAndIsKnownNextTime() = runBlocking {
        val e164 = "+86" + StandInBackend.freshPhoneDigits()
        val coordinator = coordinator(weChatAnswering("new-wx-1"))
        var logins = 0
        coordinator.beginIfNeeded(onLoggedIn = { logins++ })
        // A WeChat code the server does not know yet does not log in. The coordinator stops and
        // asks for a phone.
        assertEquals(WeChatLoginStep.NeedsPhone, coordinator.uiState.value.step)

        val code = sendCode(e164)
        assertNotNull(code)
        // A wrong code keeps the phone step (and its token), so the user can type it again.
        coordinator.submitPhone(e164, if (code == "000000") "111111" else "000000")
        assertEquals(WeChatLoginStep.NeedsPhone, coordinator.uiState.value.step)
        assertNotNull(coordinator.uiState.value.error)

        // The same coordinator takes the right code. Binding then finishes: step Done, onLoggedIn
        // called once and tokens stored.
        coordinator.submitPhone(e164, code!!)
        assertEquals(WeChatLoginStep.Done, coordinator.uiState.value.step)
        assertEquals(1, logins)
        val firstToken = backend.tokenStore.getAccessToken()
        val userId = backend.tokenStore.getUserId()
        assertNotNull(firstToken)

        // The same WeChat account signs in straight away the next time.
        coordinator.reset()
        // After reset, the same WeChat code goes straight to Done with no phone step. It keeps the
        // same user id but gets a fresh access token.
        coordinator.beginIfNeeded(onLoggedIn = { logins++ })
        assertEquals(WeChatLoginStep.Done, coordinator.uiState.value.step)
        assertEquals(2, logins)
        assertEquals(userId, backend.tokenStore.getUserId())
        assertTrue(backend.tokenStore.getAccessToken() != firstToken)
    }

    @Test
    fun aPhoneOfAnotherAccountAsksToMergeOrKeepApart() = runBlocking {
        val digits = StandInBackend.freshPhoneDigits()
        val e164 = "+86$digits"
        // An account is created that already holds this number, before WeChat is tried.
        backend.signInWithSms(e164)
        val existingUserId = backend.tokenStore.getUserId()
        val coordinator = coordinator(weChatAnswering("new-wx-2"))
        coordinator.beginIfNeeded(onLoggedIn = { error("not before a choice") })

        // Binding a number owned by that account stops at Conflict instead of logging in.
        coordinator.submitPhone(e164, sendCode(e164)!!)

        val state = coordinator.uiState.value
        assertEquals(WeChatLoginStep.Conflict, state.step)
        assertEquals(existingUserId, state.conflictSummary?.userId)
        // Only the last four digits are compared, because the summary holds the phone masked.
        assertEquals(digits.takeLast(4), state.conflictSummary?.phoneMasked?.takeLast(4))
        assertNull(state.error)
    }

    @Test
    fun bindingWithoutAnExchangedTokenFails() = runBlocking {
        // beginIfNeeded is never called here, so no WeChat code has been exchanged before
        // submitPhone.
        val coordinator = coordinator(weChatAnswering("unused"))

        coordinator.submitPhone("+8613812345678", "123456")

        assertEquals(WeChatLoginStep.Failed, coordinator.uiState.value.step)
        // With no token to bind with, the step is Failed with WeChatNotConfigured.
        assertEquals(AuthUiError.WeChatNotConfigured, coordinator.uiState.value.error)
    }

    @Test
    fun smsCodeIsNotResentWhileTheCountdownRuns() = runBlocking {
        val e164 = "+86" + StandInBackend.freshPhoneDigits()
        val isSending = mutableStateOf(false)
        val localError = mutableStateOf<AuthUiError?>(null)
        val codeSent = mutableStateOf(false)
        val countdown = mutableIntStateOf(0)
        // The code field starts non-empty, so the test can show that a successful send clears it.
        val code = mutableStateOf("12")

        sendPhoneCode(backend.repository, e164, isSending, localError, codeSent, countdown, code)
        assertTrue(codeSent.value)
        // A successful send starts a 60-second countdown.
        assertEquals(60, countdown.intValue)
        assertEquals("", code.value)
        val first = backend.server.lastSmsCode(e164)
        assertNotNull(first)

        // While the countdown runs nothing is sent, so the server still holds the first code.
        countdown.intValue = 30
        // With 30 seconds left, the call returns without sending and leaves the countdown as it
        // is.
        sendPhoneCode(backend.repository, e164, isSending, localError, codeSent, countdown, code)
        assertEquals(30, countdown.intValue)
        assertEquals(first, backend.server.lastSmsCode(e164))

        countdown.intValue = 0
        // At 0 the next call sends again and restarts the countdown at 60. It ends with no error
        // and isSending back to false.
        sendPhoneCode(backend.repository, e164, isSending, localError, codeSent, countdown, code)
        assertEquals(60, countdown.intValue)
        assertNull(localError.value)
        assertFalse(isSending.value)
    }
}
