package com.sysatra.feature.billing

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.R as AppR
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.MembershipCatalog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile → membership as a signed-in free user reaches it, against the stand-in (which never takes payment). */
@RunWith(RobolectricTestRunner::class)
class MembershipAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    private fun text(id: Int) = context.getString(id)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun membershipShowsThePaidTiersAndAPurchaseEndsUnpaid() {
        runBlocking {
            OnboardingStore(context).markPrivacyCompleted()
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            backend.repository.createFamily("我们的家")
        }

        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(text(AppR.string.tab_profile))
            compose.onNodeWithText(text(AppR.string.tab_profile)).performClick()
            waitForText(text(AppR.string.profile_membership_title))
            compose.onNodeWithText(text(AppR.string.profile_membership_title)).performScrollTo().performClick()

            waitForText(text(AppR.string.membership_section_plans))
            listOf("plus", "family", "premium").forEach {
                compose.onNodeWithText(MembershipCatalog.tierDisplayName(it)).assertExists()
            }

            compose.onNodeWithText(text(AppR.string.membership_plan_subscribe_cta), substring = true).performClick()
            waitForText(text(AppR.string.billing_pay_failed))
            assertTrue(compose.onAllNodesWithText(text(AppR.string.membership_toast_active)).fetchSemanticsNodes().isEmpty())
        }
        assertEquals("free", runBlocking { backend.repository.fetchEntitlement() }.tier)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
