/*
 * Drives the signed-in app's Compose tree through the people screens against a database seeded
 * before launch. c1 is a confirmed, named cluster on photo 1, and c2 is an unnamed cluster on
 * photo 2. The rule chain seeds before SignedInTabs starts, so the app opens over those rows and
 * two fake MediaStore JPEGs. Tests reach people home from the Albums tab and act through
 * long-press menus, the person page's more menu, drag and drop or the review of the unnamed face.
 * They then wait up to 15 s for text, nodes or stored rows, and each direct database read opens
 * and closes its own handle.
 */
package com.sysatra.app.navigation

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.feature.people.PersonDetailSortStore
import com.sysatra.feature.people.PhotoTakenSortDirection
import com.sysatra.feature.people.R
import com.sysatra.feature.socialpublish.addLibraryPhoto
import com.sysatra.feature.timeline.FakeMediaStore
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import com.sysatra.feature.auth.StandInBackend
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Albums tab → people: a named person's long-press preview and actions, their page's menu (sort, share-with-family opt-in) and
 * selection and "Browse album" (a Photos-tab search), the review of an unnamed face's photos; Profile → settings → hidden people.
 */
@RunWith(RobolectricTestRunner::class)
class PeopleTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Serves both as the inner test rule and as the holder of the compose rule every helper uses.
     */
    private val app = SignedInTabs()

    /** 奶奶 (c1, photo 1) and one unnamed cluster c2 (photo 2) of two device photos, as the face index and naming leave them, before the app starts. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // An outer rule's before runs ahead of the inner rule, so the rows exist before the app
        // starts.
        override fun before() = grandmaAndAStranger()
    }).around(app)

    private fun grandmaAndAStranger() {
        // Fake images whose ids 1 and 2 match the mediaIds of the asset rows below.
        FakeMediaStore.installJpegs(1, 2)
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                // dateTakenMillis equals the id, so photo 1 counts as older than photo 2.
                localAssetDao().upsertAll((1L..2L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) })
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", displayName = "奶奶", faceCount = 1, tier = "confident", userConfirmed = true))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", faceCount = 1))
                // Face n goes to cluster cn: photo 1 to c1 and photo 2 to c2, with the same box
                // and quality score.
                photoFaceDao().upsertAll(
                    (1..2).map { PhotoFaceEntity(mediaId = it.toLong(), clusterId = "c$it", bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f) },
                )
            }
            // Closed once the seed is written; the app does its own reads after it starts.
            close()
        }
    }

    private fun openPeopleFromAlbumsTab() {
        app.compose.onNodeWithText(context.getString(MainTab.Albums.labelRes)).performClick()
        app.compose.onNodeWithContentDescription(context.getString(com.sysatra.app.R.string.albums_cd_people)).performClick()
        // People home counts as loaded once c1's name is on screen.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun awaitText(text: String) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Long-presses 奶奶 on people home and taps [action] of the menu that opens. */
    private fun longPressGrandmaAndTap(action: Int) {
        openPeopleFromAlbumsTab()
        app.compose.onNodeWithText("奶奶").performTouchInput { longClick() }
        // The action is found by its text, so it must be visible in the menu the long press
        // opened.
        app.compose.onNodeWithText(context.getString(action)).performClick()
    }

    /** Waits for [stored] to hold, letting the main looper run between checks: the view models' writes start there. */
    private fun awaitStored(stored: () -> Boolean) = app.compose.waitUntil(15_000) { app.compose.waitForIdle(); stored() }

    /**
     * True once cluster c2 carries c1's name, which is how a join shows in storage; a missing row
     * gives false.
     */
    private fun strangerJoinedGrandma() =
        DatabaseModule.provideDatabase(context).run { runBlocking { personClusterDao().getById("c2") }.also { close() } }?.displayName == "奶奶"

    private fun openGrandmasPage() {
        openPeopleFromAlbumsTab()
        app.compose.onNodeWithText("奶奶").performClick()
        // Waits for the person page's more button to exist, then opens that menu.
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodesWithContentDescription(context.getString(R.string.people_cd_more)).fetchSemanticsNodes().isNotEmpty()
        }
        app.compose.onNodeWithContentDescription(context.getString(R.string.people_cd_more)).performClick()
    }

    /** A tappable node with neither text nor a description: a photo or face picture (Robolectric draws none, so it has no name). */
    private val picture = hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)

    /** People home → the unnamed face → naming → its picture opens the review of its photos. */
    private fun reviewTheStrangersPhotos() {
        openPeopleFromAlbumsTab()
        // Only c2 is unnamed, so this is the single name action on people home.
        app.compose.onNodeWithText(context.getString(R.string.people_name_action)).performClick()
        // Waits for the naming screen to show a picture of the face, then taps the first one.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(picture).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(picture)[0].performClick()
        awaitText(context.getString(R.string.people_triage_title))
    }

    @Test
    fun aLongPressedPersonCanBeHiddenWhichTakesThemOffPeopleHome() {
        longPressGrandmaAndTap(R.string.people_hide_this_group)
        // Hiding must take c1's name off people home entirely.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aLongPressedPersonShowsAPreviewOfTheirFaces() {
        openPeopleFromAlbumsTab()
        app.compose.onNodeWithText("奶奶").performTouchInput { longClick() }
        // The preview is a dialog, so c1's name under a dialog ancestor marks it as open.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("奶奶") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLongPressedPersonsNameIsDeletedAndTheirFaceIsToNameAgain() {
        longPressGrandmaAndTap(R.string.people_delete_name)
        // With c1's name deleted, both clusters show the name action: two in all.
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isEmpty() &&
                app.compose.onAllNodes(hasText(context.getString(R.string.people_name_action))).fetchSemanticsNodes().size == 2
        }
    }

    @Test
    fun aLongPressedPersonIsMarkedAsTheUser() {
        longPressGrandmaAndTap(R.string.people_mark_as_me)
        // The confirmation toast text is the only visible sign the mark took effect.
        awaitText(context.getString(R.string.people_toast_me_marked))
    }

    @Test
    fun anUnnamedFaceDraggedOntoAPersonJoinsThem() {
        openPeopleFromAlbumsTab()
        // The unnamed cluster's name-action node serves as the drag handle.
        val stranger = app.compose.onNodeWithText(context.getString(R.string.people_name_action))
        // Offset from the handle's centre to c1's centre in root coordinates, later walked in ten
        // equal moves.
        val way = app.compose.onNodeWithText("奶奶").fetchSemanticsNode().boundsInRoot.center -
            stranger.fetchSemanticsNode().boundsInRoot.center
        stranger.performTouchInput {
            down(center)
            // Holding 100 ms past the long-press timeout starts the drag before any movement.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(way / 10f) }
            up()
        }
        // Success is read from storage, since the drop leaves no single text to wait for.
        awaitStored { strangerJoinedGrandma() }
    }

    @Test
    fun aPersonRenamedWithASlashOpensTheirPage() {
        openGrandmasPage()
        app.compose.onNodeWithText(context.getString(R.string.people_rename)).performClick()
        // A name containing a slash; the test must still reopen the page by tapping that name
        // afterwards.
        app.compose.onNode(hasSetTextAction()).performTextReplacement("爸/妈")
        app.compose.onNodeWithText(context.getString(R.string.people_save)).performClick()
        awaitText("爸/妈")
        // Back on people home the new name must show, and tapping it must reopen the person page.
        app.compose.onNodeWithContentDescription(context.getString(R.string.people_cd_back)).performClick()
        awaitText("爸/妈")
        app.compose.onNodeWithText("爸/妈").performClick()
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodesWithContentDescription(context.getString(R.string.people_cd_more)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aPersonsPageSortsTheirPhotosOldestFirstFromItsMenu() {
        openGrandmasPage()
        app.compose.onNodeWithText(context.getString(R.string.people_sort_taken_oldest)).performClick()
        val store = PersonDetailSortStore(context)
        // The chosen order is persisted in PersonDetailSortStore; each check re-reads it after the
        // UI idles.
        awaitStored { runBlocking { store.sortDirection() } == PhotoTakenSortDirection.OldestFirst }
    }

    @Test
    fun photosSelectedOnAPersonsPageOpenInTheDraftEditor() {
        // Registers photo 1 through addLibraryPhoto before the page opens, so the selection has a
        // library photo to pass on.
        DatabaseModule.provideDatabase(context).apply {
            runBlocking { addLibraryPhoto(context, this@apply, 1, Uri.parse("content://media/external/images/media/1")) }
            close()
        }
        openGrandmasPage()
        app.compose.onNodeWithText(context.getString(R.string.people_select)).performClick()
        // Selects the first unselected photo, which is photo 1, the only one on c1's page.
        app.compose.onAllNodesWithContentDescription(context.getString(com.sysatra.feature.common.R.string.photo_grid_cd_unselected))[0].performClick()
        app.compose.onNodeWithText(context.getString(R.string.people_share_with_family)).performClick()
        // Matched by substring, and the wait only ends once such a node is also enabled.
        val deliver = hasText("Draft preview deliver to", substring = true)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(deliver and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPhotoInTheReviewOfAnUnnamedFaceOpensTheViewer() {
        reviewTheStrangersPhotos()
        // The first picture in the review is c2's photo; the viewer's back button marks it as
        // open.
        app.compose.onAllNodes(picture)[0].performClick()
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasContentDescription(context.getString(com.sysatra.feature.timeline.R.string.timeline_cd_back)))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun photosSelectedInTheReviewOfAnUnnamedFaceMergeIntoAChosenPerson() {
        reviewTheStrangersPhotos()
        app.compose.onNodeWithText(context.getString(R.string.people_select)).performClick()
        app.compose.onAllNodesWithContentDescription(context.getString(com.sysatra.feature.common.R.string.photo_grid_cd_unselected))[0].performClick()
        // The format argument 1 is the number of selected photos.
        app.compose.onNodeWithText(context.getString(R.string.people_merge_into_selected, 1)).performClick()
        // The chooser lists c1's name, and picking it must merge the selection into c1.
        awaitText("奶奶")
        app.compose.onNodeWithText("奶奶").performClick()
        awaitStored { strangerJoinedGrandma() }
    }

    @Test
    fun browsingAPersonsAlbumSearchesThePhotosTabForThem() {
        openGrandmasPage()
        app.compose.onNodeWithText(context.getString(R.string.people_browse_album)).performClick()
        // The count label, a space and 1: the search must find exactly c1's one photo.
        awaitText("${context.getString(com.sysatra.feature.timeline.R.string.timeline_search_results_count)} 1")
        // The search field must hold c1's name as its query.
        app.compose.onNode(hasSetTextAction() and hasText("奶奶")).assertExists()
    }

    @Test
    fun aPersonSharedWithFamilyFromTheirPageFirstShowsTheOptIn() {
        openGrandmasPage()
        app.compose.onNodeWithText(context.getString(R.string.people_share_with_family)).performClick()
        awaitText(context.getString(R.string.people_share_onboarding_title))
    }

    @Test
    fun theHiddenPeoplePageFromSettingsRestoresAHiddenPerson() {
        DatabaseModule.provideDatabase(context).apply {
            // Re-upserts c2 as hidden, so exactly one restore button appears.
            runBlocking { personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", faceCount = 1, isHidden = true)) }
            close()
        }
        app.compose.onNodeWithText(context.getString(MainTab.Profile.labelRes)).performClick()
        // Scrolls first, as these rows may lie below the visible part of their list.
        app.compose.onNodeWithText(context.getString(com.sysatra.feature.profile.R.string.profile_settings_title)).performScrollTo().performClick()
        app.compose.onNodeWithText(context.getString(com.sysatra.feature.profile.R.string.profile_row_hidden_people)).performScrollTo().performClick()
        val restore = context.getString(com.sysatra.app.R.string.hidden_people_restore)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(restore)).fetchSemanticsNodes().size == 1 }
        app.compose.onNodeWithText(restore).performClick()
        // After the only hidden cluster is restored, the page shows its empty state.
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasText(context.getString(com.sysatra.app.R.string.hidden_people_empty_title))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before the first test launches the app.
            StandInBackend.serverForApp()
        }
    }
}
