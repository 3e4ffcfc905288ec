/*
 * Shows WeChatLoginFlowScreen over a real WeChatLoginCoordinator and a StandInBackend, and drives
 * it through text nodes taken from string resources. Backend requests finish outside Compose's
 * idle tracking, so waitFor polls in real time until the expected text or callback appears. The
 * coordinator is returned to each test, so its uiState can be checked beside what the screen
 * shows.
 */
package com.sysatra.feature.auth

import android.app.Application
import android.content.Context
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
import com.sysatra.feature.auth.wechat.WeChatAuthException
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The full-screen WeChat login's panes beyond binding a new phone, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeChatLoginFlowScreenTest {
    /**
     * Order 0 puts this rule outside the compose rule (order 1), so it wraps it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    private fun text(id: Int) = context.getString(id)

    /** Lets the screen's requests to the stand-in finish and the screen settle until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // The limit is 10 seconds of wall-clock time; past that, check throws "timed out". Each
        // round waits for Compose to go idle, then sleeps 20 ms so background work can post its
        // result.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Done as soon as at least one node shows the resource's text.
     */
    private fun waitForText(id: Int) = waitFor { compose.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the same fixed device id as the coordinator test. onDismiss and onLoggedIn default to
     * doing nothing.
     */
    private fun show(weChat: WeChatAuthProvider, onDismiss: () -> Unit = {}, onLoggedIn: () -> Unit = {}): WeChatLoginCoordinator {
        val coordinator = WeChatLoginCoordinator(backend.repository, weChat, object : DeviceIdProvider {
            override fun deviceId(): String = "device-1"
        })
        compose.setContent { WeChatLoginFlowScreen(coordinator, backend.repository, onDismiss, onLoggedIn) }
        return coordinator
    }

    @Test
    fun aPhoneOfAnExistingAccountAsksBeforeMergingAndMergingSignsIntoThatAccount() {
        val digits = StandInBackend.freshPhoneDigits()
        // runBlocking is used because the test method itself is not suspend.
        runBlocking { backend.signInWithSms("+86$digits") }
        val existingUser = runBlocking { backend.tokenStore.getUserId() }
        var loggedIn = false
        val coordinator = show(
            object : WeChatAuthProvider {
                override val isAvailable = true
                override suspend fun authorize() = "wx-merge-$digits"
            },
            onLoggedIn = { loggedIn = true },
        )

        waitForText(R.string.auth_bind_phone_title)
        // The phone field is taken to be the first editable node. Only the digits are typed,
        // without the +86 used to sign in.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(digits)
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        waitForText(R.string.auth_code_label)
        // The code field is the last editable node. No button is pressed: the test expects typing
        // the code alone to move the screen on.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(backend.server.lastSmsCode("+86$digits")!!)

        // The number belongs to another account: the user is asked before anything is merged.
        waitForText(R.string.auth_merge_question)
        assertEquals(false, loggedIn)
        assertEquals(existingUser, coordinator.uiState.value.conflictSummary?.userId)

        // Merging signs WeChat into the account that holds the number.
        compose.onNodeWithText(text(R.string.auth_bind_and_login)).performScrollTo().performClick()
        // Merging finishes in the background, so the test polls until onLoggedIn has run.
        waitFor { loggedIn }
        assertEquals(WeChatLoginStep.Done, coordinator.uiState.value.step)
        assertEquals(existingUser, runBlocking { backend.tokenStore.getUserId() })
    }

    @Test
    fun withoutWeChatTheFailureShowsAndCancelResetsTheFlow() {
        var dismissed = false
        val coordinator = show(
            object : WeChatAuthProvider {
                override val isAvailable = true
                // isAvailable is true, so the failure comes from authorize throwing, not from the
                // availability check.
                override suspend fun authorize(): String = throw WeChatAuthException.NotInstalled
            },
            onDismiss = { dismissed = true },
        )

        waitForText(R.string.auth_error_wechat_not_installed)
        compose.onNodeWithText(text(R.string.auth_retry)).assertExists()
        // Cancel must both call onDismiss and put the coordinator back to Idle.
        compose.onNodeWithText(text(R.string.auth_cancel)).performClick()

        assertEquals(true, dismissed)
        assertEquals(WeChatLoginStep.Idle, coordinator.uiState.value.step)
    }
}
