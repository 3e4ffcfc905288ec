package com.sysatra.feature.family

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.CreateFamilyResponse
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.JoinFamilyResponse
import com.sysatra.core.network.ApiException
import com.sysatra.feature.auth.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyOnboardingScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var backend: TestBackend
    private var ready: FamilySummary? = null
    private val errors = mutableListOf<String?>()

    @Before
    fun setUp() {
        backend = TestBackend(ApplicationProvider.getApplicationContext())
        runBlocking { backend.tokenStore.saveSession("at", "rt", "u-1", "Lin") }
        compose.setContent {
            FamilyOnboardingScreen(
                repository = backend.repository,
                onFamilyReady = { ready = it },
                onError = { errors += it },
            )
        }
    }

    @Test
    fun createsAFamilyUnderTheDefaultName() {
        var authorization: Any? = null
        backend.answers["createFamily"] = { args ->
            authorization = args[0]
            CreateFamilyResponse(id = "f-1", inviteCode = "K7Q2PA", memberCount = 1)
        }

        compose.onNodeWithText("创建家庭").performClick()
        compose.waitForIdle()

        assertEquals(FamilySummary("f-1", "我们的家", "K7Q2PA", 1), ready)
        // The stored session's token goes with the request.
        assertEquals("Bearer at", authorization)
    }

    @Test
    fun joinsWithTheTypedInviteCodeInCapitals() {
        backend.answers["joinFamily"] = { JoinFamilyResponse(id = "f-2", name = "Lins", memberCount = 3) }

        compose.onNodeWithText("邀请码").performTextInput(" k7q2pa ")
        compose.onNodeWithText("加入家庭").performClick()
        compose.waitForIdle()

        assertEquals(FamilySummary("f-2", "Lins", "K7Q2PA", 3), ready)
        assertEquals("K7Q2PA", backend.calls.single().second.toString().substringAfter("inviteCode=").substringBefore(")"))
    }

    @Test
    fun aRejectedCodeReportsTheJoinError() {
        backend.answers["joinFamily"] = { throw ApiException(404, "invite code not found") }

        compose.onNodeWithText("邀请码").performTextInput("ZZZZZZ")
        compose.onNodeWithText("加入家庭").performClick()
        compose.waitForIdle()

        assertNull(ready)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(listOf(null, context.getString(R.string.family_onboarding_join_failed)), errors)
    }
}
