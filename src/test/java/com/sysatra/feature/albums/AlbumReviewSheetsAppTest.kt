/*
 * Drives the album detail screen's two review sheets in Compose under Robolectric. One is the AI
 * suggestion review; the other is the owner's review of a member's shared contributions. Each test
 * seeds the server through the repository and local state through the view model's database. It
 * waits for the banner in uiState, renders AlbumDetailScreen, and clicks buttons found by their
 * localized strings. The final checks look at the album's server photos and confirm that
 * AlbumLifecycleBatchStore no longer holds an active batch.
 */
package com.sysatra.feature.albums

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The album page's AI suggestion and shared contribution reviews, from their banners, against the stand-in server. */
// Tall enough that the banners below the header and the sheets' buttons below the photo are on screen.
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class AlbumReviewSheetsAppTest : AlbumPageFixture() {
    /**
     * Matches only a clickable node with exactly that text, so plain labels with the same words
     * are skipped.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun theAiBannerOpensTheReviewAndOnlyThePickedSuggestionsJoinTheAlbum() {
        // The returned user id keys the AI batch below.
        val userId = backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Picnic", visibility = "private") }
        val vm = detail(album.id)
        awaitOnMain(vm.uiState, "album") { state -> state.album?.takeIf { !state.isLoading } }
        val batches = AlbumLifecycleBatchStore(vm.database)
        // Two synced photos of this device suggested for the album, as the app's batch store keeps them.
        runBlocking {
            vm.database.localAssetDao().upsertAll(
                listOf(51L, 52L).map {
                    LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it, serverFingerprintId = "fp-$it")
                },
            )
            // Local ids and fingerprints are given in matching order: 51 with fp-51 and 52 with
            // fp-52.
            batches.upsertAiBatch(album.id, userId, listOf("51", "52"), listOf("fp-51", "fp-52"), AlbumInferenceProfile.SameEvent)
        }
        // Reloading picks up the batch written after the first load. The wait needs both the batch
        // and a pending count of 2.
        vm.load()
        awaitOnMain(vm.uiState, "AI banner") { state -> state.aiBatch?.takeIf { it.photoCount == 2 && state.pendingSuggestionCount == 2 } }
        compose.setContent { AlbumDetailScreen(onNavigateBack = {}, model = vm) }

        click(context.getString(com.sysatra.app.R.string.albums_ai_banner_review))
        // The sheet opens with both suggestions selected.
        awaitOnMain(vm.uiState, "review sheet") { state -> state.aiReviewSelectedIds.takeIf { state.showAiReviewSheet && it == setOf("51", "52") } }
        // Deselecting 52 on the UI thread leaves 51 as the only pick.
        compose.runOnUiThread { vm.toggleAiReviewSelection("52") }
        // The join label is formatted with the selected count, so it is looked up with 1.
        click(context.getString(AlbumAiReviewCopy.joinButtonRes(), 1))

        // The review is done when the sheet has closed, saving has ended and the batch is cleared.
        awaitOnMain(vm.uiState, "joined") { state -> state.takeIf { !it.showAiReviewSheet && !it.isAiReviewSaving && it.aiBatch == null } }
        // Only fp-51 reached the server, and the deselected fp-52 did not.
        assertEquals(setOf("fp-51"), serverPhotos(album.id))
        assertNull(runBlocking { batches.getActiveAiBatch(album.id, userId) })
        assertNull(vm.uiState.value.aiReviewError)
    }

    @Test
    fun theOwnerReviewsAMembersContributionsOneByOneAndRemovesOne() {
        // signIn with a phone switches the session to that account, so the test moves between
        // member and owner.
        val memberPhone = "+86" + StandInBackend.freshPhoneDigits()
        val ownerPhone = "+86" + StandInBackend.freshPhoneDigits()
        backend.signIn(memberPhone)
        backend.signIn(ownerPhone)
        val album = runBlocking { repository.createMyAlbum(title = "Wedding", visibility = "friends") }
        // The owner creates the invite, which the member accepts after switching back.
        val token = runBlocking { repository.createAlbumInvite(album.id).token }
        backend.signIn(memberPhone)
        runBlocking {
            repository.acceptAlbumInvite(token)
            // The member contributes two photos, and these are what the owner's banner later
            // counts.
            repository.contributePhotosToAlbum(album.id, listOf("fp-x", "fp-y"))
        }
        backend.signIn(ownerPhone)

        val vm = detail(album.id)
        // The banner must show both contributions before the screen is rendered.
        awaitOnMain(vm.uiState, "contribution banner") { state -> state.sharedContributionBanner?.takeIf { it.photoCount == 2 } }
        compose.setContent { AlbumDetailScreen(onNavigateBack = {}, model = vm) }

        click(context.getString(SharedContributionCopy.reviewEachRes()))
        val entries = awaitOnMain(vm.uiState, "review sheet") { state ->
            state.contributionReviewEntries.takeIf { state.showContributionReviewSheet && it.size == 2 }
        }
        // Remove acts on the entry on screen, which the next wait shows is entries[0].
        click(context.getString(SharedContributionCopy.reviewRemoveRes()))
        awaitOnMain(vm.uiState, "removed") { state ->
            state.takeIf { it.contributionRemovedFingerprintIds == setOf(entries[0].fingerprintId) && !it.isContributionReviewSaving }
        }
        // Finish closes the review while keeping the entries that were not removed.
        click(context.getString(SharedContributionCopy.reviewFinishRes()))

        awaitOnMain(vm.uiState, "review finished") { state ->
            state.takeIf { !it.showContributionReviewSheet && it.sharedContributionBanner == null && !it.isContributionReviewSaving }
        }
        // Only the second contribution is left on the server.
        assertEquals(setOf(entries[1].fingerprintId), serverPhotos(album.id))
        // Finishing the review also clears the shared contribution batch.
        assertNull(runBlocking { AlbumLifecycleBatchStore(vm.database).getActiveSharedContributionBatch(album.id) })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
