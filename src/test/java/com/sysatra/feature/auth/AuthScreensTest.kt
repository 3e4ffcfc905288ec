package com.sysatra.feature.auth

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.model.AuthSessionResponse
import com.sysatra.core.model.SmsSendResponse
import com.sysatra.core.model.UserDto
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.auth.wechat.PlaceholderWeChatAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun privacyConsentContinues() {
        var continued = false
        compose.setContent { PrivacyOnboardingScreen(onContinue = { continued = true }) }

        compose.onNodeWithText(context.getString(R.string.auth_privacy_continue)).performScrollTo().performClick()

        assertTrue(continued)
    }

    @Test
    fun smsLoginSendsACodeThenSignsInWithIt() {
        val backend = TestBackend(context)
        backend.answers["sendSms"] = { SmsSendResponse() }
        backend.answers["verifySms"] = {
            AuthSessionResponse(accessToken = "at-1", refreshToken = "rt-1", user = UserDto("u-1", "Lin"))
        }
        // Without a WeChat app id the placeholder provider stands in and reports WeChat unavailable.
        val weChat = WeChatLoginCoordinator(backend.repository, PlaceholderWeChatAuthProvider(), object : DeviceIdProvider {
            override fun deviceId(): String = "device-1"
        })
        var loggedIn = false
        compose.setContent {
            AuthLoginScreen(
                repository = backend.repository,
                networkMonitor = NetworkMonitor(context),
                weChatCoordinator = weChat,
                loading = false,
                error = null,
                onLoadingChange = {},
                onError = {},
                onLoggedIn = { loggedIn = true },
            )
        }
        compose.onNodeWithText(context.getString(R.string.auth_wechat_login), substring = true).assertDoesNotExist()

        compose.onNodeWithText(context.getString(R.string.auth_phone_login), substring = true).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("13812345678")
        compose.onNodeWithText(context.getString(R.string.auth_get_code)).performClick()
        compose.waitForIdle()
        assertEquals("sendSms" to "SmsSendRequest(phone=+8613812345678)", backend.calls.single().let { it.first to it.second.toString() })

        // The code field appears once a code is sent; six digits submit it.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("123456")
        compose.waitForIdle()

        assertTrue(loggedIn)
        assertEquals("verifySms", backend.calls.last().first)
        assertEquals("at-1", runBlocking { backend.tokenStore.getAccessToken() })
    }
}
