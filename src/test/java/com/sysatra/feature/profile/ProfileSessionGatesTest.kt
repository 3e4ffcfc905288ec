/*
 * Runs MainActivity under Robolectric and checks that the session's launch route enters the
 * deletion-revoke gate or the suspended gate and leaves it again. Each test changes the account
 * through backend calls, tells SessionViewModel or AccountSuspensionSignals, and then waits on the
 * view model's uiState with awaitOnMain before it touches the UI. The rule order clears the
 * session before the activity starts. The suspension signal is an object shared by all tests, so
 * it is cleared after each one.
 */
package com.sysatra.feature.profile

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.app.session.SessionViewModel
import com.sysatra.core.network.AccountSuspensionSignals
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The gates the app's root shows instead of the tabs: an account pending deletion (revoke or go
 * on) and a suspended account (sign in again), in MainActivity with the app's SessionViewModel.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileSessionGatesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on the application context the activity also uses; tests sign in and read tokens
     * through it.
     */
    private val backend = StandInBackend(context)

    /** MainActivity must start signed out (see the team notes on the content fingerprint). */
    @get:Rule(order = 0)
    val signedOut = object : ExternalResource() {
        // runBlocking makes the clear finish before the compose rule launches the activity.
        override fun before() = runBlocking { backend.tokenStore.clearSession() }
    }

    /**
     * Order 1 puts the activity launch inside the sign-out rule.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Clearing the shared signal keeps one test's mark from reaching the next test.
     */
    @After
    fun clearSignal() = AccountSuspensionSignals.clear()

    private fun text(id: Int) = context.getString(id)

    /** MainActivity's session, once its launch route has settled signed out: only then may the test sign in. */
    private fun session(): SessionViewModel {
        // Looked up through the activity's ViewModelStore, so repeated calls within a test return
        // the same instance.
        val session = ViewModelProvider(compose.activity)[SessionViewModel::class.java]
        // The selector returns null while the route is still RestoringSession, so awaitOnMain
        // waits until any other route appears.
        awaitOnMain(session.uiState, "launch route") { it.route.takeIf { r -> r != AppLaunchRoute.RestoringSession } }
        return session
    }

    private fun awaitRoute(session: SessionViewModel, route: AppLaunchRoute) {
        // Waits for exactly this route, then lets Compose settle so the gate's nodes exist before
        // they are queried.
        awaitOnMain(session.uiState, "route $route") { it.route.takeIf { r -> r == route } }
        compose.waitForIdle()
    }

    /** [phone]'s account asked for deletion earlier and signs in again: the session stops at the gate. */
    private fun signInPendingDeletion(phone: String): SessionViewModel {
        val session = session()
        // Signs in, asks for a deletion in Grace mode, then signs in again so the new session
        // carries the pending deletion; onLoggedIn then lets the activity's session route to the
        // gate.
        runBlocking {
            backend.signInWithSms(phone)
            backend.repository.requestAccountDeletion("DELETE", AccountDeletionMode.Grace.apiValue)
            backend.signInWithSms(phone)
        }
        session.onLoggedIn()
        awaitRoute(session, AppLaunchRoute.DeletionRevoke)
        return session
    }

    @Test
    fun anAccountPendingDeletionIsGatedAndCanGoOnWithTheDeletion() {
        val phone = "+86" + StandInBackend.freshPhoneDigits()
        val session = signInPendingDeletion(phone)
        // The label is built from the session's purge time; the !! fails the test if the policy
        // gives no label.
        val date = AccountDeletionRevokePolicy.scheduledDateLabel(session.uiState.value.deletionPurgeAfter)!!
        // Substring match, since the date sits inside a longer sentence.
        compose.onNodeWithText(context.getString(R.string.account_deletion_revoke_scheduled, date), substring = true).assertExists()

        compose.onNodeWithText(text(R.string.account_deletion_revoke_continue)).performClick()
        awaitRoute(session, AppLaunchRoute.AuthLogin)
        // The selector yields true only once the token store holds no access token, so the
        // continue button must have signed out.
        awaitOnMain(session.uiState, "signed out") { true.takeIf { runBlocking { backend.tokenStore.getAccessToken() } == null } }
        // Going on signs out only: the deletion stays scheduled.
        runBlocking { backend.signInWithSms(phone) }
        // A fresh sign-in with the same phone reaches the same account, whose status still reads
        // PENDING_STATE.
        assertEquals(AccountDeletionRevokePolicy.PENDING_STATE, runBlocking { backend.repository.fetchDeletionStatus() }.state)
    }

    @Test
    fun aRefusedRevokeKeepsTheGateAndSaysSo() {
        val session = signInPendingDeletion("+86" + StandInBackend.freshPhoneDigits())
        // The deletion was withdrawn elsewhere meanwhile, so the server refuses this revoke.
        runBlocking { backend.repository.cancelAccountDeletion() }

        compose.onNodeWithText(text(R.string.account_deletion_revoke_undo)).performClick()
        // takeIf turns false into null, so the wait goes on until the failure flag is true.
        awaitOnMain(session.uiState, "revoke failed") { it.accountDeletionRevokeFailed.takeIf { failed -> failed } }
        compose.onNodeWithText(text(R.string.account_deletion_revoke_failed)).assertExists()
        assertEquals(AppLaunchRoute.DeletionRevoke, session.uiState.value.route)
    }

    @Test
    fun aSuspendedAccountShowsTheNoticeAndSignsInAgain() {
        val session = session()
        runBlocking { backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits()) }
        // Marking the signal alone moves the session to the suspended route; no server call is
        // made.
        AccountSuspensionSignals.mark()
        awaitRoute(session, AppLaunchRoute.AccountSuspended)
        // onAllNodes with onFirst is used because a single-node lookup fails when the title text
        // appears more than once.
        compose.onAllNodesWithText(text(R.string.account_suspended_title)).onFirst().assertExists()

        compose.onNodeWithText(text(R.string.home_suspended_relogin_button)).performClick()
        awaitRoute(session, AppLaunchRoute.AuthLogin)
        awaitOnMain(session.uiState, "signed out") { true.takeIf { runBlocking { backend.tokenStore.getAccessToken() } == null } }
        // Signing in again from the notice clears both the suspension signal and the session's
        // family.
        assertFalse(AccountSuspensionSignals.isActive)
        assertNull(session.uiState.value.family)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
