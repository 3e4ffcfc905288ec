/*
 * Composes the privacy onboarding screen and the login screen and drives them against
 * StandInBackend's repository and StubServer. Online and offline states are faked through the
 * shadow ConnectivityManager's capabilities, which the screen's NetworkMonitor reads. SMS codes
 * are taken from the server with lastSmsCode. A finished sign-in shows up as a non-null access
 * token in the backend's tokenStore. Asynchronous steps go through waitFor, which polls the
 * condition for up to ten seconds.
 */
package com.sysatra.feature.auth

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.auth.wechat.PlaceholderWeChatAuthProvider
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The sign-in screens as the app's root shows them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthScreensTest {
    /**
     * Order 0 registers the host activity before the compose rule, at order 1, launches it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fixed device id, passed to WeChatLoginCoordinator.
     */
    private val device = object : DeviceIdProvider {
        override fun deviceId(): String = "device-1"
    }

    private fun text(id: Int) = context.getString(id)

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each call builds new capabilities, so calling it with on = false replaces the network's
     * capabilities with an empty set.
     */
    private fun internet(network: Network, on: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    }

    private fun loginScreen(backend: StandInBackend, weChat: WeChatAuthProvider, onLoggedIn: () -> Unit, online: Boolean = true) {
        // Online: the default network has internet; offline: no network has.
        connectivity.allNetworks.forEach { internet(it, on = false) }
        // activeNetwork!! fails the test if the shadow reports no active network.
        internet(connectivity.activeNetwork!!, on = online)
        // The coordinator shares the backend's repository, so a WeChat sign-in stores its tokens
        // in the same tokenStore the tests check.
        val coordinator = WeChatLoginCoordinator(backend.repository, weChat, device)
        // loading and error stay fixed and their callbacks are ignored. Only onLoggedIn reaches
        // the test.
        compose.setContent {
            AuthLoginScreen(
                repository = backend.repository,
                networkMonitor = NetworkMonitor(context),
                weChatCoordinator = coordinator,
                loading = false,
                error = null,
                onLoadingChange = {},
                onError = {},
                onLoggedIn = onLoggedIn,
            )
        }
    }

    /**
     * waitUntil throws when the timeout runs out, which fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, condition = condition)

    @Test
    fun privacyConsentContinues() {
        var continued = false
        compose.setContent { PrivacyOnboardingScreen(onContinue = { continued = true }) }

        // The scroll is needed because the continue button can sit below the visible part of the
        // screen.
        compose.onNodeWithText(text(R.string.auth_privacy_continue)).performScrollTo().performClick()

        assertTrue(continued)
    }

    @Test
    fun offlineTheBannerShowsAndLoginWaitsForTheNetwork() {
        loginScreen(StandInBackend(context), PlaceholderWeChatAuthProvider(), onLoggedIn = {}, online = false)

        // The offline banner is matched by a literal string, not a resource id.
        compose.onNodeWithText("当前无网络连接，登录需要联网").assertExists()
        // Matched by substring, so a label with extra text still matches.
        compose.onNodeWithText(text(R.string.auth_phone_login), substring = true).assertIsNotEnabled()

        // Giving the network internet is not enough on its own. Calling onAvailable on every
        // registered callback is what tells the monitor, and waitForIdle lets the screen
        // recompose.
        val network = connectivity.activeNetwork!!
        internet(network, on = true)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitForIdle()

        compose.onNodeWithText("当前无网络连接，登录需要联网").assertDoesNotExist()
        compose.onNodeWithText(text(R.string.auth_phone_login), substring = true).assertIsEnabled()
    }

    @Test
    fun smsLoginSendsACodeThenSignsInWithIt() {
        val backend = StandInBackend(context)
        // A fresh number gives a new account on the server, which keeps its users between tests.
        val digits = StandInBackend.freshPhoneDigits()
        var loggedIn = false
        // Without a WeChat app id the placeholder provider stands in: WeChat is unavailable, so
        // its button is not offered.
        loginScreen(backend, PlaceholderWeChatAuthProvider(), onLoggedIn = { loggedIn = true })
        // The placeholder provider reports WeChat as unavailable, so no WeChat button is shown.
        compose.onNodeWithText(text(R.string.auth_wechat_login), substring = true).assertDoesNotExist()

        compose.onNodeWithText(text(R.string.auth_phone_login), substring = true).performClick()
        // The phone field appears only after the phone sheet opens.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one text field here, so this runs before the code field exists.
        compose.onNode(hasSetTextAction()).performTextInput(digits)
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        // Waits until the server has issued a code for this +86 number, then for the code field's
        // label to appear.
        waitFor { backend.server.lastSmsCode("+86$digits") != null }
        waitFor { compose.onAllNodes(hasText(text(R.string.auth_code_label))).fetchSemanticsNodes().isNotEmpty() }

        // The number is locked while the code is pending; six digits in the code field submit it.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(backend.server.lastSmsCode("+86$digits")!!)
        // Entering the code submits it, and sign-in ends with onLoggedIn.
        waitFor { loggedIn }

        // A stored access token shows the sign-in reached the token store.
        assertNotNull(runBlocking { backend.tokenStore.getAccessToken() })
    }

    @Test
    fun weChatLoginBindsAPhoneNumber() {
        val backend = StandInBackend(context)
        val digits = StandInBackend.freshPhoneDigits()
        var loggedIn = false
        // The provider reports itself available and authorizes with a value built from the fresh
        // digits, so it differs on each run.
        val weChat = object : WeChatAuthProvider {
            override val isAvailable: Boolean = true
            override suspend fun authorize(): String = "wx-ui-$digits"
        }
        loginScreen(backend, weChat, onLoggedIn = { loggedIn = true })

        // Starting WeChat login leads to the bind-phone step, whose title the next line waits for.
        compose.onNodeWithText(text(R.string.auth_wechat_login), substring = true).performClick()
        waitFor { compose.onAllNodes(hasText(text(R.string.auth_bind_phone_title))).fetchSemanticsNodes().isNotEmpty() }
        // The first text field is the phone number; after the code is sent, the last one is the
        // code field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(digits)
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        waitFor { backend.server.lastSmsCode("+86$digits") != null }
        waitFor { compose.onAllNodes(hasText(text(R.string.auth_code_label))).fetchSemanticsNodes().isNotEmpty() }

        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(backend.server.lastSmsCode("+86$digits")!!)
        waitFor { loggedIn }

        assertNotNull(runBlocking { backend.tokenStore.getAccessToken() })
        // After login the bind-phone sheet is gone.
        compose.onNodeWithText(text(R.string.auth_bind_phone_title)).assertDoesNotExist()
    }
}
