/*
 * Each case signs in and sets up albums and memberships directly on the server through the
 * repository. It then drives one of the add view models from AlbumsHiltViewModels, waits on its ui
 * state with awaitOnMain and compares the server's fingerprint set. The server is set for the app
 * once before the class runs, and the models are cleared after every case.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Adding photos the server already knows (by fingerprint) to albums, through the app's own
 * TimelineAddToAlbumViewModel and SinglePhotoAddToAlbumViewModel.
 */
@RunWith(RobolectricTestRunner::class)
class AlbumAddToAlbumAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    private val repository = backend.repository
    private val models = AlbumsHiltViewModels(context)

    @Before
    fun signedInAndOnline() = signInFreshAccountOnline(context, backend)

    @After
    fun leave() = models.clear()

    /**
     * The server's view of an album as a set of fingerprint ids, so order does not matter.
     */
    private fun serverPhotos(albumId: String) = runBlocking { repository.listAlbumPhotos(albumId).items.map { it.fingerprintId }.toSet() }

    /** The added case goes from the Photos tab (AlbumsTabAppTest); a selection the album holds already says so. */
    @Test
    fun aTimelineSelectionTheAlbumHoldsReportsAllExisting() {
        val album = runBlocking { repository.createMyAlbum(title = "Trip", visibility = "friends") }
        runBlocking { repository.addPhotosToAlbum(album.id, listOf("fp-1")) }
        val vm = models[TimelineAddToAlbumViewModel::class.java]
        // The single target carries fp-1, which the server already holds in the album.
        vm.load(listOf(TimelineAddToAlbumTarget(61, "fp-1", false)))
        // Commits only once loading has ended and the new album is listed.
        awaitOnMain(vm.uiState, "albums") { state -> state.albums.takeIf { !state.isLoading && it.any { a -> a.id == album.id } } }
        vm.commitAdd(album.id)
        assertEquals(R.string.timeline_add_album_all_existing, awaitOnMain(vm.uiState, "all existing") { it.finishedMessageRes })
        assertEquals(setOf("fp-1"), serverPhotos(album.id))
    }

    @Test
    fun onePhotoIsAddedAfterTheUndoWindowNotWhenUndoneAndCanBeTakenOut() {
        val kept = runBlocking { repository.createMyAlbum(title = "Kept", visibility = "friends") }
        val undone = runBlocking { repository.createMyAlbum(title = "Undone", visibility = "friends") }
        val vm = models[SinglePhotoAddToAlbumViewModel::class.java]
        vm.load(63, "fp-3", emptyList(), null)
        awaitOnMain(vm.uiState, "albums") { state -> state.addableAlbums.takeIf { !state.isLoading && it.size >= 2 } }

        // The add to Undone is undone before it lands. Kept then gets its own pending add, which
        // the wait below sees arrive.
        vm.startPending(undone.id)
        vm.undoPending()
        vm.startPending(kept.id)
        awaitOnMain(vm.uiState, "added") { state -> state.alreadyInAlbumIds.takeIf { kept.id in it } }
        assertEquals(setOf("fp-3"), serverPhotos(kept.id))
        assertEquals(emptySet<String>(), serverPhotos(undone.id))

        // Taking it out goes through the album sync queue (the server call follows with the queue's flush).
        vm.removeMembership(kept.id)
        // Done when Kept has left the membership set, no removal is in progress and no error is
        // shown.
        awaitOnMain(vm.uiState, "removed") { state -> state.takeIf { kept.id !in it.alreadyInAlbumIds && it.removingAlbumId == null && it.error == null } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once, before any test instance of the class is created.
            StandInBackend.serverForApp()
        }
    }
}
