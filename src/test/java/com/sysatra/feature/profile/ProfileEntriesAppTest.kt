/*
 * Drives the signed-in app's Profile entries through the SignedInTabs rule. Each test taps its way
 * from the Profile tab by string resource and waits for the next screen's text. It then checks the
 * result on screen, on the server, in stores reached through Hilt's AppEntryPoint, or in
 * WorkManager. tapText picks the last matching node so that a dialog's button wins over the row
 * behind it, and switches are located by their vertical position against their row title. Some
 * tests first set up media, permissions or notification state to reach a branch.
 */
package com.sysatra.feature.profile

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.sysatra.app.R
import com.sysatra.app.SysaTraApplication
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.indexing.LibraryIndexScheduler
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.app.session.SessionViewModel
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.feature.common.LibraryScanPauseState
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.billing.restore2KDisplayNameRes
import com.sysatra.feature.shared.OriginalRequestCopy
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.awaitOnMain
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Entries of the Profile tab reached through the app's navigation (SignedInTabs). */
@RunWith(RobolectricTestRunner::class)
class ProfileEntriesAppTest {
    /**
     * Provides the compose rule, activity and backend that every test uses.
     */
    @get:Rule
    val app = SignedInTabs()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Texts are resolved from resources, so the checks follow the app's current strings.
     */
    private fun text(id: Int) = context.getString(id)

    private fun tap(id: Int) = tapText(text(id))

    /** The last node showing exactly [value] (a dialog's button comes after the screen's row). */
    private fun tapText(value: String) {
        // Waits up to 15 seconds for at least one node whose text matches exactly.
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        val nodes = app.compose.onAllNodesWithText(value)
        // With two matches, index size - 1 is 1, the later node. Scrolling can fail for a node
        // outside a scrollable container, so its failure is ignored before the click.
        nodes[nodes.fetchSemanticsNodes().size - 1].let { runCatching { it.performScrollTo() }; it.performClick() }
    }

    /** Waits for [what], letting the main looper run between checks (a view model's work resumes there). */
    private fun waitFor(what: () -> Boolean) = app.compose.waitUntil(15_000) { app.compose.waitForIdle(); what() }

    /**
     * Taps the switch of the settings row titled [title]: the switch level with the title (placed unclipped, as a
     * switch out of view has empty bounds), scrolled into view itself. Returns that switch.
     */
    private fun tapSwitchOf(title: String): SemanticsMatcher {
        // The title must be on screen before positions are read.
        waitFor { app.compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        // Gives a node's vertical centre in root coordinates; a node at y 100 with height 40 has
        // its centre at 120.
        val middle = { node: SemanticsNode -> node.positionInRoot.y + node.size.height / 2f }
        // When the title appears more than once, the first node sets the reference height.
        val y = middle(app.compose.onAllNodesWithText(title)[0].fetchSemanticsNode())
        // Picks the toggleable node whose centre is nearest the title's, which is correct only
        // while no other switch lies closer to that row.
        val id = app.compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(middle(it) - y) }.id
        // Matches by semantics id, so later lookups reach this same switch even after the screen
        // scrolls.
        val switch = SemanticsMatcher("switch of $title") { it.id == id }
        app.compose.onNode(switch).performScrollTo().performClick()
        return switch
    }

    @Test
    fun theMembershipPageLinksToCloudStorageManagement() {
        tap(R.string.tab_profile)
        tap(R.string.profile_membership_title)
        tap(R.string.membership_manage_cloud_storage)
        // The cloud storage page shows its usage summary.
        val summary = text(R.string.cloudstorage_manage_summary).substringBefore(':')
        waitFor { app.compose.onAllNodesWithText(summary, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theMembershipPageOpensARestorePackWhichStaysUnpaidWhenBought() {
        tap(R.string.tab_profile)
        tap(R.string.profile_membership_title)
        // This pack label is matched as written rather than looked up by resource.
        tapText("5 张标清（2K）修复")
        // The packs page opens on the pack tapped: its checkout bar sums it up.
        val summary = context.getString(R.string.restore_packs_summary, 5, text(restore2KDisplayNameRes()))
        waitFor { app.compose.onAllNodesWithText(summary).fetchSemanticsNodes().isNotEmpty() }
        // Requiring a click action as well as the text skips any plain label that shows the same
        // words.
        app.compose.onNode(hasText(text(R.string.restore_packs_cta)) and hasClickAction()).performClick()
        // Nothing can be paid here: the pay sheet says the payment failed.
        waitFor { app.compose.onAllNodesWithText(text(R.string.billing_pay_failed)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dissolvingTheFamilyTellsTheSessionTheFamilyIsGone() {
        runBlocking { app.backend.repository.createFamily("Home") }
        // Gets the session view model held by the compose rule's activity.
        val session = ViewModelProvider(app.compose.activity)[SessionViewModel::class.java]
        // With the family just created the route is not MainTabs; after dissolving it must be
        // MainTabs with no family.
        assertNotEquals(AppLaunchRoute.MainTabs, session.uiState.value.route)

        tap(R.string.tab_profile)
        tap(R.string.profile_row_family_members)
        tap(R.string.family_dissolve)
        tap(R.string.family_dissolve_confirm_action)

        // The session's onFamilyLeft drops the family and stays on the main tabs.
        awaitOnMain(session.uiState, "family left") { it.takeIf { s -> s.route == AppLaunchRoute.MainTabs && s.family == null } }
        // The stored family is gone from the token store as well.
        assertNull(runBlocking { app.backend.tokenStore.getFamily() })
    }

    @Test
    fun libraryScanSettingsShowTheOrganizingGuide() {
        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        tap(R.string.profile_row_library_scan)
        tap(R.string.library_scan_background_details)
        tap(R.string.library_guide_skip)
        // Passes once the skip button has disappeared from the screen.
        waitFor { app.compose.onAllNodesWithText(text(R.string.library_guide_skip)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theLibraryScanSwitchStopsScanningAndStartsItAgain() {
        // Reads the app's own progress store through Hilt, so the test sees the state that the
        // screen changes.
        val progress = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).libraryScanProgressStore().progress
        // Scanning must not already be hard-stopped, or the first tap would turn it on instead.
        assertNotEquals(LibraryScanPauseState.HardStopped, progress.value.pauseState)
        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        tap(R.string.profile_row_library_scan)
        tapSwitchOf(text(R.string.library_scan_allow_foreground))
        awaitOnMain(progress, "scan stopped") { it.takeIf { p -> p.pauseState == LibraryScanPauseState.HardStopped } }
        // On again, as a user would: the stop outlives the app (later apps of this JVM would not index).
        tapSwitchOf(text(R.string.library_scan_allow_foreground))
        awaitOnMain(progress, "scan on again") { it.takeIf { p -> p.pauseState != LibraryScanPauseState.HardStopped } }
    }

    /** The tabs' own scheduling, which found no library, has ended; then the user allows access to two photos. */
    private fun photosNotYetOrganized() {
        // The cast reaches placeCoveragePublisher and lets the shadow grant permissions.
        val application = context as SysaTraApplication
        // The job of the scheduler's coroutine scope, whose children are the coroutines it has
        // launched.
        val scheduling = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).libraryIndexScheduler().scope.coroutineContext.job
        // If there are no children yet, none is true at once.
        waitFor { scheduling.children.none { it.isActive } }
        val day = LocalDate.of(2024, 5, 1)
        // Installs two images, ids 41 and 42, both dated the same day.
        FakeMediaStore.install(FakeMediaStore.image(41, day, "IMG_41.jpg"), FakeMediaStore.image(42, day, "IMG_42.jpg"))
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Refreshed only after the images and the permission are in place, so it sees both.
        runBlocking { application.placeCoveragePublisher.refresh() }
    }

    @Test
    fun keepingOrganizingInTheBackgroundStartsTheIndexOfPhotosNotYetOrganized() {
        photosNotYetOrganized()
        val index = WorkManager.getInstance(context)
        // Reads the ids of all runs of the unique index work, blocking on get.
        val runs = { index.getWorkInfosForUniqueWork(LibraryIndexScheduler.WORK_NAME).get().map { it.id }.toSet() }
        // Runs that existed before the tap are kept, so only a new id counts as started by the
        // tap.
        val before = runs()

        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        tap(R.string.profile_row_library_scan)
        tap(com.sysatra.feature.common.R.string.library_scan_continue_background)
        // The set difference passes once an id appears that was not in before.
        waitFor { (runs() - before).isNotEmpty() }
        // The run is stopped before this app goes: run on, it would end in a later test's gap and refresh this app's
        // Photos tab, whose permission check then finds no test environment (an uncaught exception there).
        index.cancelUniqueWork(LibraryIndexScheduler.WORK_NAME).result.get()
        // Every run must be finished, cancelled ones included; an empty list also passes.
        waitFor { index.getWorkInfosForUniqueWork(LibraryIndexScheduler.WORK_NAME).get().all { it.state.isFinished } }
    }

    @Test
    fun aReadyOrganizingResultOpensFromLibraryScanSettings() {
        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        tap(R.string.profile_row_library_scan)
        tap(com.sysatra.feature.common.R.string.library_organizing_results_title)
        // In a library with nothing left to analyse, people and search are ready: the first one listed is people.
        val open = text(com.sysatra.feature.common.R.string.library_organizing_results_open)
        waitFor { app.compose.onAllNodesWithText(open).fetchSemanticsNodes().isNotEmpty() }
        // Clicks the first open button, and the hidden-people description then shows that the
        // people screen opened.
        app.compose.onAllNodesWithText(open)[0].performScrollTo().performClick()
        val hiddenPeople = text(com.sysatra.feature.people.R.string.people_hidden_people)
        waitFor { app.compose.onAllNodes(hasContentDescription(hiddenPeople)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theOriginalRequestsInboxClosesWithItsCloseButton() {
        tap(R.string.tab_profile)
        tap(R.string.profile_row_original_inbox)
        val inbox = text(OriginalRequestCopy.inboxTitleRes())
        waitFor { app.compose.onAllNodesWithText(inbox).fetchSemanticsNodes().isNotEmpty() }
        // The close button is the topmost button without a label.
        val unlabelled = hasClickAction() and SemanticsMatcher("unlabelled") {
            // Clickable nodes with neither a Text nor a ContentDescription property.
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        // The smallest y is the topmost node, and minBy keeps the first node on a tie.
        val close = app.compose.onAllNodes(unlabelled).fetchSemanticsNodes().minBy { it.positionInRoot.y }.id
        app.compose.onNode(SemanticsMatcher("close") { it.id == close }).performClick()
        waitFor { app.compose.onAllNodesWithText(inbox).fetchSemanticsNodes().isEmpty() }
        // The inbox title is gone and the Profile row shows again, so the screen closed back to
        // Profile.
        waitFor { app.compose.onAllNodesWithText(text(R.string.profile_row_original_inbox)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aReminderRefusedForWantOfNotificationsLeadsToTheirSettings() {
        photosNotYetOrganized()
        // Notifications are disabled on the shadowed manager, so the reminder is refused.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        tap(R.string.profile_row_library_scan)
        tap(R.string.library_scan_reminder_title)
        tap(R.string.library_guide_reminder_settings)
        waitFor { app.compose.onAllNodesWithText(text(R.string.library_scan_reminder_permission_denied)).fetchSemanticsNodes().isEmpty() }
        // The activity's next started intent must carry the app notification settings action; a
        // null intent fails the check.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.compose.activity).nextStartedActivity?.action)
    }

    @Test
    fun theAlwaysHideScreenshotsSwitchStoresTheSetting() {
        val preferences = ProfilePreferencesStore(context)
        // The stored value starts true, so one tap should turn it off.
        assertTrue(runBlocking { preferences.isAlwaysHideScreenshots() })
        tap(R.string.tab_profile)
        tap(R.string.profile_settings_title)
        val switch = tapSwitchOf(text(R.string.profile_row_always_hide_screenshots))
        // runBlocking inside waitFor reads the store again on each check.
        waitFor { !runBlocking { preferences.isAlwaysHideScreenshots() } }
        // Combining the returned switch matcher with isOff checks that the screen agrees with the
        // store.
        waitFor { app.compose.onAllNodes(switch and isOff()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theRequireApprovalSwitchTurnsApprovalOnForTheCustomGroup() {
        val group = openCustomGroup()
        // The new group starts without approval, and after the tap the server's copy is read until
        // it agrees.
        assertFalse(group.requireApproval)
        tapSwitchOf(text(R.string.groups_detail_require_approval))
        waitFor { serverGroup(group.id).requireApproval }
    }

    private fun openCustomGroup(): com.sysatra.core.model.GroupSummaryDto {
        // Created on the server before the screens open, so the list shows it.
        val group = runBlocking { app.backend.repository.createCustomGroup("Hikers") }
        tap(R.string.tab_profile)
        tap(R.string.profile_row_custom_groups)
        tapText(group.name)
        return group
    }

    /**
     * Re-reads the groups from the server and picks the one with this id; single throws if it is
     * absent.
     */
    private fun serverGroup(id: String) = runBlocking { app.backend.repository.listMyGroups() }.single { it.id == id }

    @Test
    fun resettingTheCustomGroupsInviteCodeGivesItANewCode() {
        val group = openCustomGroup()
        tap(R.string.groups_detail_reset_invite)
        tap(R.string.groups_detail_reset_invite_action)
        // The code captured when the group was created is compared with the server's current code.
        waitFor { serverGroup(group.id).inviteCode != group.inviteCode }
    }

    @Test
    fun theCustomGroupsInviteCodeIsMadeToExpireInAWeek() {
        val group = openCustomGroup()
        // A new group has no expiry, and after choosing the week option the check is only that one
        // is set.
        assertNull(group.inviteCodeExpiresAt)
        tap(R.string.groups_detail_invite_expiry)
        tap(R.string.groups_detail_invite_expiry_week)
        waitFor { serverGroup(group.id).inviteCodeExpiresAt != null }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
