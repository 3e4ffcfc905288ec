/*
 * Builds family sharing on StandInBackend by switching accounts: the owner creates a family and a
 * shared person 爷爷, the member applies with the invite code, the owner approves, and the member
 * signs back in and stores the family locally. PeopleScreen then runs with the app's
 * PeopleViewModel, and the person is renamed through the dialog, hidden from its row, kept hidden
 * across a refresh and restored from the hidden-list sheet. Each step waits on the view model's
 * uiState through awaitOnMain, and where text must appear, also on compose.waitUntil.
 */
package com.sysatra.feature.people

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.FamilySummary
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * People home's family-shared people: one shown on the screen is renamed through its dialog and dismissed from its
 * row, stays hidden across a refresh and is restored from its sheet.
 */
@RunWith(RobolectricTestRunner::class)
class PeopleFamilySharedAppTest {
    /**
     * Order 0 makes the host activity rule wrap the compose rule.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * The application context, used by the backend and for string lookups.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    /**
     * Runs both before and after each test, so the test starts and ends signed out.
     */
    @Before
    @After
    fun signedOut() = runBlocking { backend.tokenStore.clearSession() }

    @Test
    fun aFamilySharedPersonIsRenamedAndDismissedOnTheScreenStaysHiddenAfterARefreshAndIsRestoredFromTheSheet() {
        // Another family member shares 爷爷; this device belongs to a member of the same family.
        val owner = StandInBackend.freshPhoneDigits()
        // Two new phone numbers give two new accounts on every run.
        val member = StandInBackend.freshPhoneDigits()
        backend.signIn(owner)
        // Created while the owner is signed in, so the owner's account holds the family.
        val family = runBlocking { backend.repository.createFamily("Lins") }
        // Marked as shared, so family members can see this person.
        val grandpa = runBlocking { backend.repository.createPerson("爷爷", shared = true) }
        backend.signIn(member)
        // The member asks to join with the family's invite code.
        runBlocking { backend.repository.applyJoinFamily(family.inviteCode, null) }
        backend.signIn(owner)
        // single() expects exactly one pending request, the member's.
        runBlocking { backend.repository.approveJoinRequest(family.id, backend.repository.listJoinRequests(family.id).single().id) }
        backend.signIn(member)
        // Stores the family locally with a member count of 2 for the member's session.
        runBlocking { backend.tokenStore.saveFamily(FamilySummary(family.id, "Lins", family.inviteCode, 2)) }

        // The view model comes through appViewModel, not by direct construction.
        val vm = appViewModel(PeopleViewModel::class.java)
        compose.setContent { PeopleScreen(namingClusterId = null, onNavigateBack = {}, onOpenPerson = {}, onOpenFaceReview = {}, model = vm) }
        // Waits until the only family-shared person in the state is 爷爷.
        awaitOnMain(vm.uiState, "shared person") { s -> s.familySharedPeople.singleOrNull()?.takeIf { it.personId == grandpa.id } }

        // The name has to be on screen before the rename button is tapped.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("爷爷")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.people_rename)).performClick()
        // The dialog's text field is the node that accepts text input; its text is replaced with
        // the new alias.
        compose.onNode(hasSetTextAction()).performTextReplacement("阿公")
        compose.onNodeWithText(context.getString(R.string.people_save)).performClick()
        // The rename shows up in the state as the person's local alias.
        awaitOnMain(vm.uiState, "renamed") { s -> s.familySharedPeople.singleOrNull()?.takeIf { it.localAlias == "阿公" } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("阿公")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.people_family_hide)).performClick()
        // Hiding moves the person from the shared list to the dismissed list.
        awaitOnMain(vm.uiState, "dismissed") { s -> s.takeIf { it.familySharedPeople.isEmpty() && it.dismissedFamilySharedPeople.size == 1 } }
        // Still shared on the server, so a refresh keeps the dismissal.
        vm.refreshFamilySharedPeople()
        // After the refresh the person is still dismissed and the shared list is still empty.
        awaitOnMain(vm.uiState, "still dismissed") { s -> s.dismissedFamilySharedPeople.singleOrNull()?.takeIf { s.familySharedPeople.isEmpty() } }

        // This content description opens the sheet of hidden people.
        compose.onNodeWithContentDescription(context.getString(R.string.people_family_hide_list)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("阿公")).fetchSemanticsNodes().isNotEmpty() }
        // Unhiding from the sheet moves the person back to the shared list.
        compose.onNodeWithText(context.getString(R.string.people_family_hide_unhide)).performClick()
        awaitOnMain(vm.uiState, "restored") { s -> s.familySharedPeople.singleOrNull()?.takeIf { s.dismissedFamilySharedPeople.isEmpty() } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test in the class.
            StandInBackend.serverForApp()
        }
    }
}
