package com.sysatra.feature.profile

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.R
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.app.session.SessionViewModel
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entries of the Profile tab reached through the app's navigation (SignedInTabs). */
@RunWith(RobolectricTestRunner::class)
class ProfileEntriesAppTest {
    @get:Rule
    val app = SignedInTabs()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun text(id: Int) = context.getString(id)

    private fun tap(id: Int) {
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodesWithText(text(id))[0].performScrollTo().performClick()
    }

    private fun tapText(value: String) {
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodesWithText(value)[0].performScrollTo().performClick()
    }

    /** The switch of the settings row titled [id]. */
    private fun toggle(id: Int) {
        val row: SemanticsMatcher = hasText(text(id)) or hasAnyDescendant(hasText(text(id)))
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(isToggleable() and hasAnySibling(row)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(isToggleable() and hasAnySibling(row)).performScrollTo().performClick()
    }

    private fun waitFor(what: () -> Boolean) = app.compose.waitUntil(15_000, what)

    @Test
    fun theMembershipPageLinksToCloudStorageManagement() {
        tap(R.string.tab_profile)
        tap(R.string.profile_membership_title)
        tap(R.string.membership_manage_cloud_storage)
        waitFor { app.compose.onAllNodesWithText(text(R.string.cloudstorage_manage_title)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dissolvingTheFamilyTellsTheSessionTheFamilyIsGone() {
        runBlocking { app.backend.repository.createFamily("Home") }
        val session = ViewModelProvider(app.compose.activity)[SessionViewModel::class.java]
        assertNotEquals(AppLaunchRoute.MainTabs, session.uiState.value.route)

        tap(R.string.tab_profile)
        tap(R.string.profile_row_family_members)
        tap(R.string.family_dissolve)
        tap(R.string.family_dissolve_confirm_action)

        // The session's onFamilyLeft drops the family and stays on the main tabs.
        awaitOnMain(session.uiState, "family left") { it.takeIf { s -> s.route == AppLaunchRoute.MainTabs && s.family == null } }
        assertNull(runBlocking { app.backend.tokenStore.getFamily() })
    }

    @Test
    fun theOwnerSetsApprovalInviteExpiryAndResetsTheInviteCode() {
        val group = runBlocking { app.backend.repository.createCustomGroup("Hikers") }
        fun current() = runBlocking { app.backend.repository.listMyGroups() }.first { it.id == group.id }

        tap(R.string.tab_profile)
        tap(R.string.profile_row_custom_groups)
        tapText("Hikers")
        toggle(R.string.groups_detail_require_approval)
        waitFor { current().requireApproval }
        tap(R.string.groups_detail_invite_expiry)
        tap(R.string.groups_detail_invite_expiry_week)
        waitFor { current().inviteCodeExpiresAt != null }
        tap(R.string.groups_detail_reset_invite)
        tap(R.string.groups_detail_reset_invite_action)
        waitFor { current().inviteCode != group.inviteCode }
    }

    @Test
    fun settingsHideScreenshotsAndTheScanSwitchOffAndShowTheOrganizingGuide() {
        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        toggle(R.string.profile_row_always_hide_screenshots)
        waitFor { !runBlocking { ProfilePreferencesStore(context).isAlwaysHideScreenshots() } }

        tap(R.string.profile_row_library_scan)
        toggle(R.string.library_scan_allow_foreground)
        waitFor { app.compose.onAllNodesWithText(text(R.string.library_scan_status_off)).fetchSemanticsNodes().isNotEmpty() }
        tap(R.string.library_scan_background_details)
        tap(R.string.library_guide_skip)
        waitFor { app.compose.onAllNodesWithText(text(R.string.library_guide_skip)).fetchSemanticsNodes().isEmpty() }
    }
}
