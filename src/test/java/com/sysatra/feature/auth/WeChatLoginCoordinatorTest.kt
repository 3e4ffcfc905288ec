package com.sysatra.feature.auth

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.model.AuthSessionResponse
import com.sysatra.core.model.MergeUserSummaryDto
import com.sysatra.core.model.SmsSendResponse
import com.sysatra.core.model.UserDto
import com.sysatra.core.model.WeChatBindPhoneResponse
import com.sysatra.core.model.WeChatExchangeResponse
import com.sysatra.core.model.WeChatProfileDto
import com.sysatra.core.network.ApiException
import com.sysatra.feature.auth.wechat.WeChatAuthException
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The WeChat login steps and the SMS code send, through the real SysaTraRepository and
 * AuthTokenStore, with the backend's answers given per endpoint.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginCoordinatorTest {
    private lateinit var backend: TestBackend
    private val answers get() = backend.answers
    private val calls get() = backend.calls
    private val tokenStore get() = backend.tokenStore
    private val repository get() = backend.repository

    @Before
    fun setUp() {
        backend = TestBackend(ApplicationProvider.getApplicationContext())
    }

    private fun coordinator(provider: WeChatAuthProvider) =
        WeChatLoginCoordinator(repository, provider, object : DeviceIdProvider {
            override fun deviceId(): String = "device-1"
        })

    private fun provider(authorize: suspend () -> String) = object : WeChatAuthProvider {
        override val isAvailable: Boolean = true
        override suspend fun authorize(): String = authorize()
    }

    private val user = UserDto(id = "u-1", displayName = "Lin")

    @Test
    fun withoutWeChatInstalledTheFlowFailsWithThatMessage() = runTest {
        val notInstalled = object : WeChatAuthProvider {
            override val isAvailable: Boolean = false
            override suspend fun authorize(): String = throw WeChatAuthException.NotInstalled
        }
        val coordinator = coordinator(notInstalled)
        assertFalse(coordinator.isWeChatAvailable())

        coordinator.beginIfNeeded(onLoggedIn = { error("no login") })

        assertEquals(WeChatLoginStep.Failed, coordinator.uiState.value.step)
        assertEquals(AuthUiError.WeChatNotInstalled, coordinator.uiState.value.error)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun cancellingAuthorizationResetsAndTellsTheCaller() = runTest {
        val coordinator = coordinator(provider { throw WeChatAuthException.Cancelled })
        var cancelled = false

        coordinator.beginIfNeeded(onLoggedIn = { error("no login") }, onCancelled = { cancelled = true })

        assertTrue(cancelled)
        assertEquals(WeChatLoginUiState(), coordinator.uiState.value)
    }

    @Test
    fun aKnownWeChatAccountLogsInAndStoresTheSession() = runTest {
        answers["wechatExchange"] = {
            WeChatExchangeResponse(status = "logged_in", accessToken = "at-1", refreshToken = "rt-1", user = user)
        }
        val coordinator = coordinator(provider { "oauth-code" })
        var loggedIn = false

        coordinator.beginIfNeeded(onLoggedIn = { loggedIn = true })

        assertTrue(loggedIn)
        assertEquals(WeChatLoginStep.Done, coordinator.uiState.value.step)
        assertEquals("at-1", tokenStore.getAccessToken())
        assertEquals("u-1", tokenStore.getUserId())
    }

    @Test
    fun aNewWeChatAccountBindsAPhoneThenLogsIn() = runTest {
        answers["wechatExchange"] = {
            WeChatExchangeResponse(
                status = "needs_phone_binding",
                wechatTempToken = "temp-1",
                wechatProfile = WeChatProfileDto(nickname = "Mei"),
            )
        }
        val coordinator = coordinator(provider { "oauth-code" })
        var loggedIn = false
        coordinator.beginIfNeeded(onLoggedIn = { loggedIn = true })
        assertEquals(WeChatLoginStep.NeedsPhone, coordinator.uiState.value.step)
        assertEquals("Mei", coordinator.uiState.value.wechatNickname)

        // A rejected code keeps the phone step and its token, so the user can type it again.
        answers["wechatBindPhone"] = { throw ApiException(401, "invalid code") }
        coordinator.submitPhone("+8613812345678", "000000")
        assertEquals(WeChatLoginStep.NeedsPhone, coordinator.uiState.value.step)
        assertEquals(AuthUiError.InvalidSmsCode, coordinator.uiState.value.error)

        answers["wechatBindPhone"] = {
            WeChatBindPhoneResponse(status = "logged_in", accessToken = "at-2", refreshToken = "rt-2", user = user)
        }
        coordinator.submitPhone("+8613812345678", "123456")

        assertTrue(loggedIn)
        assertEquals(WeChatLoginStep.Done, coordinator.uiState.value.step)
        assertEquals("at-2", tokenStore.getAccessToken())
    }

    @Test
    fun aPhoneOfAnotherAccountAsksToMergeOrKeepApart() = runTest {
        answers["wechatExchange"] = {
            WeChatExchangeResponse(status = "needs_phone_binding", wechatTempToken = "temp-1")
        }
        answers["wechatBindPhone"] = {
            WeChatBindPhoneResponse(
                status = "phone_conflict",
                existingUser = MergeUserSummaryDto(userId = "u-9", displayName = "Old", hasFamily = true),
                wechatTempTokenRenewed = "temp-2",
            )
        }
        val coordinator = coordinator(provider { "oauth-code" })
        var loggedIn = false
        coordinator.beginIfNeeded(onLoggedIn = { loggedIn = true })
        coordinator.submitPhone("+8613812345678", "123456")
        assertEquals(WeChatLoginStep.Conflict, coordinator.uiState.value.step)
        assertEquals("u-9", coordinator.uiState.value.conflictSummary?.userId)

        // A failed merge stays on the choice with the error shown.
        answers["wechatConfirmMerge"] = { throw ApiException(500, "oops") }
        coordinator.confirmMergeIntoExisting()
        assertEquals(WeChatLoginStep.Conflict, coordinator.uiState.value.step)
        assertEquals(AuthUiError.RequestFailed, coordinator.uiState.value.error)

        answers["wechatConfirmMerge"] = {
            AuthSessionResponse(accessToken = "at-3", refreshToken = "rt-3", user = user)
        }
        coordinator.confirmCreateNew()

        assertTrue(loggedIn)
        assertEquals(WeChatLoginStep.Done, coordinator.uiState.value.step)
        assertEquals("at-3", tokenStore.getAccessToken())
        // The renewed token, the phone and the code go with the create-new request, without a
        // merge target.
        val request = calls.last { it.first == "wechatConfirmMerge" }.second.toString()
        assertTrue(request, request.contains("temp-2") && request.contains("+8613812345678") && request.contains("123456"))
        assertTrue(request, request.contains("mergeTargetUserId=null"))
    }

    @Test
    fun bindingWithoutAnExchangedTokenFails() = runTest {
        val coordinator = coordinator(provider { "oauth-code" })

        coordinator.submitPhone("+8613812345678", "123456")

        assertEquals(WeChatLoginStep.Failed, coordinator.uiState.value.step)
        assertEquals(AuthUiError.WeChatNotConfigured, coordinator.uiState.value.error)
    }

    @Test
    fun smsCodeIsNotResentWhileTheCountdownRuns() = runTest {
        answers["sendSms"] = { SmsSendResponse() }
        val isSending = mutableStateOf(false)
        val localError = mutableStateOf<AuthUiError?>(null)
        val codeSent = mutableStateOf(false)
        val countdown = mutableIntStateOf(0)
        val code = mutableStateOf("12")

        sendPhoneCode(repository, "+8613812345678", isSending, localError, codeSent, countdown, code)
        assertTrue(codeSent.value)
        assertEquals(60, countdown.intValue)
        assertEquals("", code.value)

        countdown.intValue = 30
        sendPhoneCode(repository, "+8613812345678", isSending, localError, codeSent, countdown, code)
        assertEquals(1, calls.count { it.first == "sendSms" })

        // Once the countdown has run out, a failed resend keeps the sent state and shows the error.
        countdown.intValue = 0
        answers["sendSms"] = { throw ApiException(500, "sms down") }
        sendPhoneCode(repository, "+8613812345678", isSending, localError, codeSent, countdown, code)
        assertEquals(AuthUiError.SendFailed, localError.value)
        assertTrue(codeSent.value)
        assertEquals(0, countdown.intValue)
        assertFalse(isSending.value)
    }
}
