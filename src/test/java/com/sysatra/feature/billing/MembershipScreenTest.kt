/*
 * Shows MembershipScreen over a MembershipViewModel built on a StandInBackend, and finds the
 * subscribe button by text that starts with its label. The price in that label follows the
 * selected tier and period. The button is found again after each choice by its new label and
 * price, and the test ends once the failed pay text appears.
 */
package com.sysatra.feature.billing

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.payment.RealWeChatPayGateway
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipCatalog
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The membership page (profile_membership) on its view model: plans, period switch, and an unpaid subscribe. */
@RunWith(RobolectricTestRunner::class)
class MembershipScreenTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aFreeUserPicksAPlanAndPeriodAndTheSubscribeEndsOnTheFailedSheet() {
        // The backend is created in the test. Before the screen is shown, it signs in a fresh
        // number and clears any pending payment.
        val backend = StandInBackend(context)
        runBlocking {
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            PendingPaymentStore(context).clear()
        }
        val repository = backend.repository
        val coordinator = BillingPayCoordinator(repository, PendingPaymentStore(context), RealWeChatPayGateway(), BillingPayLaunchTracker())
        val vm = MembershipViewModel(repository, BillingEntitlementCache(repository), coordinator)
        compose.setContent { MembershipScreen(onNavigateBack = {}, viewModel = vm) }

        val subscribe = context.getString(R.string.membership_plan_subscribe_cta)
        // The plans load in the background, so the wait allows up to 15 seconds. Then the default
        // plus yearly price must appear in the label.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTextStarting(subscribe)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("$subscribe ¥168").assertExists()

        // performScrollTo brings the item into view before the click.
        compose.onNodeWithText(MembershipCatalog.tierDisplayName("family")).performScrollTo().performClick()
        compose.onNodeWithText(context.getString(R.string.membership_billing_period_monthly)).performScrollTo().performClick()
        // After choosing family and monthly, the label shows the ¥38 price.
        compose.onNodeWithText("$subscribe ¥38").performClick()

        val failed = context.getString(R.string.billing_pay_failed)
        // The failed text may carry more words after it, so it is matched by prefix.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTextStarting(failed)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A node with no Text gives null, and "== true" turns that into no match. A node matches if
     * any of its text entries starts with the prefix.
     */
    private fun hasTextStarting(prefix: String) =
        androidx.compose.ui.test.SemanticsMatcher("text starts with $prefix") { node ->
            node.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }
                ?.any { it.text.startsWith(prefix) } == true
        }
}
