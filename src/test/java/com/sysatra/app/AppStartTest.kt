package com.sysatra.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.stubs.server.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app as a user starts it: SysaTraApplication from the manifest and MainActivity, against the
 * stand-in server, which the sysatra.*.baseUrl properties point the app at.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun text(id: Int) = context.getString(id)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun freshStartGoesFromPrivacyThroughSmsLoginAndFamilyToTheMainTabs() {
        waitForText(text(R.string.auth_privacy_continue))
        compose.onNodeWithText(text(R.string.auth_privacy_continue)).performScrollTo().performClick()

        waitForText(text(R.string.auth_phone_login), substring = true)
        compose.onNodeWithText(text(R.string.auth_phone_login), substring = true).performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(PHONE_DIGITS)
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        compose.waitUntil(20_000) { server.lastSmsCode("+86$PHONE_DIGITS") != null }
        waitForText(text(R.string.auth_code_label))
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(server.lastSmsCode("+86$PHONE_DIGITS")!!)

        // A new account has no family yet: the onboarding creates one, then the tabs show.
        waitForText("创建家庭")
        compose.onAllNodes(hasText("创建家庭")).onLast().performClick()
        waitForText(text(R.string.tab_albums))
        compose.onNodeWithText(text(R.string.tab_photos)).assertExists()
    }

    companion object {
        private const val PHONE_DIGITS = "13900000001"
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start(0)
            for (name in listOf("api", "blob", "models", "artifacts")) {
                System.setProperty("sysatra.$name.baseUrl", server.baseUrl())
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
