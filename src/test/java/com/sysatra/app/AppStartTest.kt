package com.sysatra.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.albums.signedOut
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.stubs.server.StubServer
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app as a user starts it: SysaTraApplication from the manifest and MainActivity, against the
 * stand-in server, which the sysatra.*.baseUrl properties point the app at. Signed-in starts are not
 * tested here: the first commit hides ContentFingerprintId's namespace (UUID.fromString("")), which
 * the session's identity migration reads after every sign-in (README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun text(id: Int) = context.getString(id)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Before
    fun startSignedOut() = signedOut()

    @Test
    fun freshStartAsksForPrivacyConsentThenOffersTheLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(text(R.string.auth_privacy_continue))
            compose.onNodeWithText(text(R.string.auth_phone_login), substring = true).assertDoesNotExist()

            compose.onNodeWithText(text(R.string.auth_privacy_continue)).performScrollTo().performClick()

            waitForText(text(R.string.auth_phone_login), substring = true)
            compose.onNodeWithText(text(R.string.auth_privacy_continue)).assertDoesNotExist()
        }
    }

    companion object {
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            server = StandInBackend.serverForApp()
        }
    }
}
