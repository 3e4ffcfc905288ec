/*
 * Runs the app's wishlist view models, obtained with appViewModel, against a session signed in
 * through StandInBackend. Data is seeded directly through backend.repository, and results are
 * checked both in each view model's uiState and in what the repository reads back. The selectors
 * passed to awaitOnMain return null, through takeIf, until the wanted state shows, and the value
 * they pick is what the test goes on with. Most of them wait until loading or saving has settled.
 * signIn() runs before each test and again mid-test where a second member must act. Local photos
 * and check-ins go through DatabaseModule and WishlistManualVisitStore, and the main looper is
 * idled after each test.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.awaitOnMain
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistDraftError
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchOutcome
import com.sysatra.feature.wishlist.domain.WishlistVisitSignal
import com.sysatra.feature.wishlist.domain.toSubmission
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Wishlist tab and a wishlist's page through the app's own Hilt view models, signed in against the
 * stand-in server. The view models are taken from a Hilt activity that shows no session UI (the widget's
 * configure activity), since MainActivity must not start signed in.
 */
@RunWith(RobolectricTestRunner::class)
class WishlistAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    private val repository = backend.repository

    @Before
    fun signIn() {
        backend.signIn()
    }

    /**
     * Runs whatever main-thread work the last test left queued before the next test starts.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a candidate submission keyed "amap:<name>" at 35.0, 135.7. It is passed to addPlace
     * as is, or through toWriteRequest to the repository.
     */
    private fun tea(name: String) = WishlistAddPlaceCandidate(
        sourceKey = "amap:$name", name = name, address = null, latitude = 35.0, longitude = 135.7,
        distanceMeters = null, type = "cafe", country = null, province = null, city = "Kyoto",
    ).toSubmission()

    @Test
    fun theWishlistTabListsMyWishlistsCreatesOneFromAValidDraftAndFollowsChangesMadeElsewhere() {
        // Seeded through the repository before the view model exists, so the first load must list
        // it.
        val existing = runBlocking { repository.createWishlist(WishlistWriteRequest(name = "Osaka", category = "food")) }
        val vm = appViewModel(WishlistHomeViewModel::class.java)
        // Waiting for settled and not loading keeps an empty list from before the load from being
        // taken as the result.
        val mine = awaitOnMain(vm.uiState, "my wishlists") { s -> s.mine.takeIf { s.settled && !s.loading } }
        assertEquals(listOf(existing.id), mine.map { it.id })
        assertNull(vm.uiState.value.errorMessage)

        // A name that is blank after trimming is refused locally, so fieldError is already set
        // when the next line reads it, with no wait.
        vm.create("   ", "", WishlistCategory.Spot, isRouteEnabled = true)
        assertEquals(WishlistDraftError.NameRequired, vm.uiState.value.fieldError)

        // The name is trimmed before saving: " Kyoto temples " is stored as "Kyoto temples", with
        // the route flag kept.
        vm.create(" Kyoto temples ", "autumn", WishlistCategory.Spot, isRouteEnabled = true)
        val createdId = awaitOnMain(vm.uiState, "created id") { it.createdId }
        val created = runBlocking { repository.getMyWishlist(createdId) }
        assertEquals("Kyoto temples", created.name)
        assertTrue(created.isRouteEnabled)

        // The tab follows changes made anywhere: the new list shows without a manual refresh,
        // and a list followed on another page joins the followed shelf.
        awaitOnMain(vm.uiState, "new wishlist on the tab") { s -> true.takeIf { s.mine.any { it.id == createdId } } }
        // Nara is made visible by its owner so that a different member can open its public page
        // and follow it.
        val nara = runBlocking {
            repository.createWishlist(WishlistWriteRequest(name = "Nara", category = "spot")).id
                .also { repository.setWishlistVisibility(it, true) }
        }
        // A new sign-in, after which a fresh home view model starts with an empty followed shelf.
        signIn()
        val home = appViewModel(WishlistHomeViewModel::class.java)
        awaitOnMain(home.uiState, "empty tab") { s -> true.takeIf { s.settled && !s.loading && s.followed.isEmpty() } }
        val page = appViewModel(WishlistPublicViewModel::class.java)
        page.load(nara)
        awaitOnMain(page.uiState, "public page") { s -> s.detail.takeIf { !s.loading } }
        page.toggleFollow(nara)
        // home is never reloaded here, so seeing Nara shows that a follow made on the public page
        // reaches the home view model.
        awaitOnMain(home.uiState, "followed shelf") { s -> true.takeIf { s.followed.map { it.id } == listOf(nara) } }
    }

    @Test
    fun aCheckInMadeBeforeTheVisitStoreLoadsKeepsTheEarlierCheckIns() {
        // Persists a check-in for poi-a at 1_000 through one store instance.
        runBlocking { WishlistManualVisitStore(context, backend.tokenStore).mark("poi-a", 1_000L) }
        // A fresh store, as after an app start, marks a second place before it has loaded.
        val store = WishlistManualVisitStore(context, backend.tokenStore)
        runBlocking {
            store.mark("poi-b", 2_000L)
            // mark runs before load, and the assertion requires poi-a (1_000) from storage to
            // survive alongside poi-b (2_000).
            store.load()
        }
        assertEquals(1_000L to 2_000L, store.visitedAt("poi-a") to store.visitedAt("poi-b"))
    }

    @Test
    fun aWishlistPageAddsAPlaceChecksInRefusesANamelessEditSavesABlurbAndWritesARemoval() {
        val id = runBlocking { repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot")) }.id
        val vm = appViewModel(WishlistDetailViewModel::class.java)
        vm.load(id)
        awaitOnMain(vm.uiState, "detail") { s -> s.detail.takeIf { !s.loading } }

        var added = false
        // onFailed throws, so a failed add ends the test with the reason in the message.
        vm.addPlace(tea("Tea House"), onAdded = { added = true }, onFailed = { throw AssertionError("add failed: $it") })
        // Takes the place only when there is exactly one and saving has finished.
        val place = awaitOnMain(vm.uiState, "added place") { s -> s.detail?.places?.singleOrNull()?.takeIf { !s.saving } }
        assertTrue(added)
        assertEquals("Tea House", place.displayName)
        assertEquals(listOf("Tea House"), runBlocking { repository.getMyWishlist(id) }.places.map { it.displayName })

        // Check-in by hand: a place with no photos can be marked visited and unmarked.
        awaitOnMain(vm.uiState, "toggleable visit") { s -> s.visits[place.id]?.takeIf { it.manualToggleable } }
        // Two toggles move the signal from None to Manual and back to None, each observed before
        // the next toggle.
        vm.toggleManualVisit(place.id)
        awaitOnMain(vm.uiState, "manual check-in") { s -> s.visits[place.id]?.takeIf { it.signal == WishlistVisitSignal.Manual } }
        vm.toggleManualVisit(place.id)
        awaitOnMain(vm.uiState, "check-in undone") { s -> s.visits[place.id]?.takeIf { it.signal == WishlistVisitSignal.None } }

        // Editing: the sheet's draft is validated before anything is sent (a valid edit: WishlistTabTest).
        vm.update("", "", WishlistCategory.Culture, isRouteEnabled = false)
        assertEquals(WishlistDraftError.NameRequired, vm.uiState.value.fieldError)
        // The blurb is trimmed; both the view model's copy and the repository's copy must read
        // "Matcha at noon".
        runBlocking { vm.saveBlurb(place.id, "  Matcha at noon  ") }
        assertEquals("Matcha at noon", vm.uiState.value.detail!!.places.single().blurb)
        assertEquals("Matcha at noon", runBlocking { repository.getMyWishlist(id) }.places.single().blurb)

        // Staging hides the place from detail at once and posts a removalNotice carrying its id.
        vm.stageRemoval(place)
        assertEquals(place.id, vm.uiState.value.removalNotice?.placeId)
        assertTrue(vm.uiState.value.detail!!.places.isEmpty())
        vm.undoRemoval(place.id)
        // Undo came first, so commit finds nothing staged and the place is shown again.
        vm.commitRemoval(place.id)
        assertEquals(listOf(place.id), vm.uiState.value.detail!!.places.map { it.id })
        // Gives any delayed write about a second of looper time (20 × 50 ms) plus 400 ms of real
        // sleep before checking the server still holds the place.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals(1, runBlocking { repository.getMyWishlist(id) }.places.size)

        vm.stageRemoval(place)
        vm.commitRemoval(place.id)
        // Staging followed by commit must reach the repository, so the wait polls it until the
        // list is empty.
        awaitOnMain(vm.uiState, "removal written") { _ -> true.takeIf { runBlocking { repository.getMyWishlist(id) }.places.isEmpty() } }
    }

    @Test
    fun theAddPlaceSheetFindsAPlaceByNameAndNearbyAndAddsTheFoundCandidate() {
        // Digits from freshPhoneDigits() are appended to the name, and the search below expects
        // this name to match exactly one candidate.
        val name = "Teahouse" + StandInBackend.freshPhoneDigits()
        runBlocking {
            // Another user's saved place makes it a place the search knows.
            val list = repository.createWishlist(WishlistWriteRequest(name = "Uji", category = "food"))
            repository.addWishlistPlace(list.id, WishlistAddPlaceCandidate(
                sourceKey = "amap:$name", name = name, address = "Uji bridge", latitude = 34.89, longitude = 135.8,
                distanceMeters = null, type = "cafe", country = null, province = null, city = "Uji",
            ).toSubmission().toWriteRequest())
        }
        // The place was saved under the earlier session; searching and adding now run under a new
        // one.
        signIn()
        val id = runBlocking { repository.createWishlist(WishlistWriteRequest(name = "Tea", category = "food")) }.id
        val vm = appViewModel(WishlistDetailViewModel::class.java)
        vm.load(id)
        awaitOnMain(vm.uiState, "detail") { s -> s.detail.takeIf { !s.loading } }

        // A blank query gives the Empty outcome.
        assertEquals(WishlistPlaceSearchOutcome.Empty, runBlocking { vm.searchAddPlaces("  ", 34.89, 135.8) })
        // The lowercased, space-padded name still finds the place, with its saved address.
        val found = runBlocking { vm.searchAddPlaces(" ${name.lowercase()} ", 34.9, 135.8) }.candidates.single()
        assertEquals(name to "Uji bridge", found.name to found.address)
        // The search point is 0.0001° from the saved place, about 11 m in latitude, hence the
        // under-50 m check.
        val nearby = runBlocking { vm.nearbyAddPlaces(34.8901, 135.8001) }.first()
        assertEquals(name, nearby.name)
        assertTrue(nearby.distanceMeters < 50)

        // The nearby hit's identified form is what gets submitted and then shown as the single
        // place.
        vm.addPlace(nearby.identified.toSubmission(), onAdded = {}, onFailed = { throw AssertionError("add failed: $it") })
        awaitOnMain(vm.uiState, "added") { s -> s.detail?.places?.singleOrNull()?.takeIf { it.displayName == name && !s.saving } }
    }

    @Test
    fun coverPhotosAreUploadedInTheChosenOrderThenMovedUpAndRemoved() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
        // One cover already stands, so the opening load is seen to have fetched the covers too.
        val id = runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot"))
            // Uploads one cover as asset z and makes it the wishlist's only cover.
            repository.replaceWishlistCovers(list.id, listOf(repository.uploadWishlistCover(list.id, jpeg, "z").id))
            list
        }.id
        val vm = appViewModel(WishlistDetailViewModel::class.java)
        vm.load(id)
        // Waits for covers == [z] as well, so the opening load is seen to have fetched them.
        awaitOnMain(vm.uiState, "detail") { s -> s.detail.takeIf { !s.loading && s.covers.map { it.clientAssetId } == listOf("z") } }

        // A missing image stops the save before the covers are replaced.
        assertTrue(runCatching { runBlocking { vm.saveCoverSelection(listOf("x"), emptyMap(), emptyMap()) } }.isFailure)
        // a and b both have bytes, so each is uploaded, and their positions keep the order given:
        // a, then b.
        runBlocking { vm.saveCoverSelection(listOf("a", "b"), emptyMap(), mapOf("a" to jpeg, "b" to jpeg)) }
        assertEquals(listOf("a", "b"), vm.uiState.value.covers.sortedBy { it.position }.map { it.clientAssetId })
        // The editor seed lists the current selection and maps both assets to their existing cover
        // ids.
        val seed = runBlocking { vm.loadCoverEditor(emptyList()) }
        assertEquals(listOf("a", "b"), seed.selected)
        assertEquals(setOf("a", "b"), seed.existingCoverIdByAsset.keys)

        // Index 1 moves up to 0, so a, b becomes b, a.
        vm.moveCoverUp(1)
        awaitOnMain(vm.uiState, "moved up") { s -> true.takeIf { s.covers.sortedBy { it.position }.map { it.clientAssetId } == listOf("b", "a") && !s.saving } }
        // A cover is removed by its cover id, looked up from its clientAssetId.
        vm.removeCover(vm.uiState.value.covers.first { it.clientAssetId == "b" }.id)
        awaitOnMain(vm.uiState, "removed") { s -> true.takeIf { s.covers.map { it.clientAssetId } == listOf("a") && !s.saving } }
        assertEquals(listOf("a"), runBlocking { repository.listWishlistCovers(id) }.items.map { it.clientAssetId })
    }

    @Test
    fun savingCoversWhileARemovalIsStagedKeepsThatPlaceHidden() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
        val id = runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot"))
            repository.addWishlistPlace(list.id, tea("Tea House").toWriteRequest())
            repository.addWishlistPlace(list.id, tea("Moss Garden").toWriteRequest())
            list.id
        }
        val vm = appViewModel(WishlistDetailViewModel::class.java)
        vm.load(id)
        val places = awaitOnMain(vm.uiState, "detail") { s -> s.detail?.places?.takeIf { it.size == 2 && !s.loading } }
        // Tea House is hidden locally; its removal is staged but not committed.
        vm.stageRemoval(places.first { it.displayName == "Tea House" })
        runBlocking { vm.saveCoverSelection(listOf("a"), emptyMap(), mapOf("a" to jpeg)) }
        // Saving covers refreshes state without bringing the staged place back; only Moss Garden
        // shows.
        assertEquals(listOf("Moss Garden"), vm.uiState.value.detail!!.places.map { it.displayName })
    }

    @Test
    fun aPlaceReviewNeedsAValidRatingAndPhotoEvidenceListsAsMineAndInTheCommunityAndIsWithdrawn() {
        // Signs in under a fresh number with the +86 prefix, so this account is the review's
        // author.
        val author = "+86" + StandInBackend.freshPhoneDigits()
        runBlocking { backend.signInWithSms(author) }
        val place = runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot"))
            repository.addWishlistPlace(list.id, tea("Moss Garden").toWriteRequest())
        }
        val review = appViewModel(WishlistContributionViewModel::class.java)
        // A still 0.0001° from the place (35.0, 135.7), passed as the bound photo evidence.
        val nearby = WishlistGpsStill(id = "1", latitude = 35.0001, longitude = 135.7001)
        fun submit(rating: Double, bound: List<WishlistGpsStill>) = runBlocking {
            review.submit(place.poiId, rating, " Quiet garden ", photo = null, contributionEligible = false,
                hasExistingImage = false, bound = bound, placeLatitude = 35.0, placeLongitude = 135.7)
        }
        // With no bound stills, the submit is refused with the evidence-missing string.
        assertEquals(WishlistPoiSubmitOutcome.Failed(context.getString(R.string.wishlist_poi_contribute_evidence_missing)), submit(4.5, emptyList()))
        assertTrue(submit(3.3, listOf(nearby)) is WishlistPoiSubmitOutcome.Failed)
        assertTrue(runBlocking { repository.listPoiReviews(place.poiId) }.items.isEmpty())
        assertEquals(WishlistPoiSubmitOutcome.Saved, submit(4.5, listOf(nearby)))

        val mine = appViewModel(WishlistReviewsViewModel::class.java)
        val items = awaitOnMain(mine.uiState, "my reviews") { s -> s.items.takeIf { !s.loading && it.isNotEmpty() } }
        // The comment " Quiet garden " is listed trimmed under the author's reviews.
        assertEquals(listOf(place.poiId to "Quiet garden"), items.map { it.poiId to it.comment })
        val community = runBlocking { mine.placeReviews(place.poiId) }.getOrThrow()
        assertEquals(listOf(4.5), community.map { it.rating })

        // Another member sees the place's community rating beside the place row.
        signIn()
        val members = appViewModel(WishlistMemberCommunityViewModel::class.java)
        // Requests community data for the one visible place at detail generation 1.
        members.sync(detailGeneration = 1, visiblePoiIds = listOf(place.poiId))
        val slice = awaitOnMain(members.slices, "community slice") { it[place.poiId] }
        // One review of 4.5 gives an average of 4.5 over a count of 1; this member has no rating
        // of their own.
        assertEquals(4.5 to 1, slice.ratingAvg to slice.ratingCount)
        assertNull(slice.myRating)

        // Back as the author, since only the author's review is withdrawn.
        runBlocking { backend.signInWithSms(author) }
        val saving = mutableStateOf(true)
        val error = mutableStateOf("")
        var closed = false
        // saving starts true and error empty; the withdrawal must clear saving, leave error empty
        // and call onDismiss.
        runBlocking { withdrawWishlistReview(review, place.poiId, saving, onSaved = {}, onDismiss = { closed = true }, failed = "failed", errorText = error) }
        assertTrue(closed && !saving.value && error.value.isEmpty())
        assertTrue(runBlocking { repository.listPoiReviews(place.poiId) }.items.isEmpty())
    }

    @Test
    fun aLibraryPhotoTakenAtAPlaceIsBoundToItAndLightsItsVisit() {
        // Media 77 is at the base time and 78 is 3_600_000 ms later, both at 35.0, 135.7, the
        // point tea() places use.
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                // Two photos within a few hours at the place: a stay, so both are bound to it.
                localAssetDao().upsertAll(
                    listOf(77L, 78L).map { n ->
                        LocalAssetEntity(mediaId = n, uri = "content://media/external/images/media/$n",
                            dateTakenMillis = 1_750_000_000_000L + (n - 77) * 3_600_000L, latitude = 35.0, longitude = 135.7, indexedAt = 1)
                    },
                )
            }
            // Closes this handle before the view model reads the local assets.
            close()
        }
        val id = runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot"))
            repository.addWishlistPlace(list.id, tea("Tea House").toWriteRequest())
            list.id
        }
        val vm = appViewModel(WishlistDetailViewModel::class.java)
        vm.load(id)
        val place = awaitOnMain(vm.uiState, "detail") { s -> s.detail?.places?.singleOrNull() }
        val visit = awaitOnMain(vm.uiState, "lit visit") { s -> s.visits[place.id]?.takeIf { it.visited } }
        // Bound stills carry media ids as strings, so 77 and 78 appear as "77" and "78".
        assertEquals(setOf("77", "78"), visit.bound.map { it.id }.toSet())
        assertEquals(WishlistVisitSignal.PhotoEvidence, visit.signal)
        assertEquals(1, vm.uiState.value.visitedCount)
        DatabaseModule.provideDatabase(context).apply {
            // Both photos are stored as links from their media id to the place's poiId.
            assertEquals(setOf(77L to place.poiId, 78L to place.poiId), runBlocking { wishlistPhotoLinkDao().allLinks() }.map { it.mediaId to it.poiKey }.toSet())
            close()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test of this class, through StandInBackend.serverForApp().
            StandInBackend.serverForApp()
        }
    }
}
