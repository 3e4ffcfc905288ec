/*
 * Shows FamilyOnboardingScreen against the StandInBackend's repository, writing each onFamilyReady
 * result into ready and each onError argument into errors. A test signs in through the backend
 * before showing the screen; to act as a second user it simply signs in again while the same
 * screen stays up. The first test creates a family and joins it from another account by invite
 * code, and the second checks that an unknown code reports the join failure.
 */
package com.sysatra.feature.family

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.FamilySummary
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Creating and joining a family on the onboarding screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamilyOnboardingScreenTest {
    /**
     * Order 0 makes the host activity rule wrap the compose rule, so the compose rule runs inside
     * the host rule.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: StandInBackend
    private var ready: FamilySummary? = null
    /**
     * Holds nullable entries because onError can be passed null; the failure test expects a null
     * followed by the failure text.
     */
    private val errors = mutableListOf<String?>()

    @Before
    fun setUp() {
        // A new backend per test, so state from one test does not reach the next.
        backend = StandInBackend(context)
    }

    private fun showScreen() {
        compose.setContent {
            FamilyOnboardingScreen(
                repository = backend.repository,
                onFamilyReady = { ready = it },
                onError = { errors += it },
            )
        }
    }

    /**
     * Waits up to 10 s, polling the condition while compose keeps processing.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, condition = condition)

    @Test
    fun createsAFamilyThatAnotherUserJoinsWithItsCode() {
        runBlocking { backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits()) }
        showScreen()

        compose.onNodeWithText("创建家庭").performClick()
        waitFor { ready != null }
        // Kept before ready is reset, since the join below is checked against this family's id and
        // code.
        val created = ready!!
        assertEquals("我们的家", created.name)
        assertEquals(1, created.memberCount)
        compose.onNodeWithText("邀请码：${created.inviteCode}").assertExists()

        // Another account joins with the code, typed in lower case.
        ready = null
        // A second new account; the repository, from the same backend, now acts for it.
        runBlocking { backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits()) }
        // Entering the code in lower case still has to find the family.
        compose.onNodeWithText("邀请码").performTextInput(created.inviteCode.lowercase())
        compose.onNodeWithText("加入家庭").performClick()
        waitFor { ready != null }

        // The joined family keeps the creator's id, name and code, and its member count becomes 2.
        assertEquals(FamilySummary(created.id, "我们的家", created.inviteCode, 2), ready)
    }

    @Test
    fun anUnknownCodeReportsTheJoinError() {
        runBlocking { backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits()) }
        showScreen()

        compose.onNodeWithText("邀请码").performTextInput("ZZZZZZ")
        compose.onNodeWithText("加入家庭").performClick()
        // Waits for two onError calls, since the expected list below holds a null and then the
        // failure message.
        waitFor { errors.size == 2 }

        assertNull(ready)
        assertEquals(listOf(null, context.getString(R.string.family_onboarding_join_failed)), errors)
        // The failed join leaves the access token in place, so the user stays signed in.
        assertNotNull(runBlocking { backend.tokenStore.getAccessToken() })
    }
}
