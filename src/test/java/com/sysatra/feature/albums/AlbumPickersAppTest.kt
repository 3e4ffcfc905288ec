/*
 * Drives the album picker view models with a fresh account that is signed in and online. Each test
 * creates a server album, then seeds local assets and album membership through the detail view
 * model's database and membershipStore. It then takes the picker, find-more or import model from
 * the same AlbumsHiltViewModels, so that model reads the seeded state. Each result is awaited from
 * the model's uiState on the main thread before it is asserted.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Picking library photos for an album: the add-photos picker and "find more" by the album's rule. */
@RunWith(RobolectricTestRunner::class)
class AlbumPickersAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    /**
     * Kept so leave can clear the models that albumWithLibrary built.
     */
    private var models: AlbumsHiltViewModels? = null

    @Before
    fun signedInAndOnline() = signInFreshAccountOnline(context, backend)

    @After
    fun leave() {
        models?.clear()
    }

    /**
     * The photo's date is local midnight on June 15 of the given year in the system zone, well
     * inside that year. fingerprintId is set only where a test ties the photo to a server
     * fingerprint.
     */
    private fun photo(id: Long, year: Int, fingerprintId: String? = null) = LocalAssetEntity(
        mediaId = id,
        uri = "content://media/external/images/media/$id",
        dateTakenMillis = LocalDate.of(year, 6, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        indexedAt = 1,
        serverFingerprintId = fingerprintId,
    )

    /** The album's page, whose database and membership store are the app's own. */
    private fun albumWithLibrary(vararg photos: LocalAssetEntity, inAlbum: List<String> = emptyList()): Pair<String, AlbumsHiltViewModels> {
        // The server album comes first because its id keys both the view models and the membership
        // entries.
        val album = runBlocking { backend.repository.createMyAlbum(title = "Picks", visibility = "friends") }
        val hilt = AlbumsHiltViewModels(context, mapOf("albumId" to album.id)).also { models = it }
        val detail = hilt[AlbumDetailViewModel::class.java]
        runBlocking {
            detail.database.localAssetDao().upsertAll(photos.toList())
            // Membership uses local ids as strings: mediaId 81 is "81".
            detail.membershipStore.applyAdds(album.id, inAlbum)
        }
        return album.id to hilt
    }

    @Test
    fun theAddPhotosPickerOffersOnlyLibraryPhotosNotYetInTheAlbum() {
        val year = LocalDate.now().year
        val (_, hilt) = albumWithLibrary(photo(81, year), photo(82, year), inAlbum = listOf("81"))
        val picker = hilt[AlbumAddPhotosViewModel::class.java]
        picker.load()
        // Waits until loading ends, so the list checked is the loaded one.
        val items = awaitOnMain(picker.uiState, "picker") { state -> state.allItems.takeIf { !state.isLoading } }
        // Photo 81 is already a member, so 82 is the only one offered.
        assertEquals(listOf("82"), items.map { it.localAssetId })
    }

    @Test
    fun findMoreListsTheRulesMatchesAllPreselected() {
        // Photos 91 and 92 fall in last year. Photo 93 is dated this year and must not match the
        // rule.
        val lastYear = LocalDate.now().year - 1
        val (albumId, hilt) = albumWithLibrary(photo(91, lastYear), photo(92, lastYear), photo(93, lastYear + 1))
        // The rule is parsed from a phrase naming last year. The !! makes the test fail at once if
        // parsing gives null.
        val rule = SmartAlbumRuleParser.parse("$lastYear 年的照片")!!.rule
        val findMore = hilt[AlbumFindMoreViewModel::class.java]
        findMore.load(albumId, "Picks", rule, emptyList(), emptySet(), emptySet(), canContribute = true, initialReviewCompleted = true)
        val found = awaitOnMain(findMore.uiState, "candidates") { state -> state.candidates.takeIf { !state.isLoading } }
        assertEquals(setOf("91", "92"), found.map { it.localId }.toSet())
        // Every match starts selected, so toggling 91 deselects it and leaves 92.
        findMore.toggle("91")
        assertEquals(listOf("92"), findMore.selectedLocalIds())
    }

    @Test
    fun importScansTheRulesPhotosSkipsThoseAlreadyInAndAddsTheRest() {
        val lastYear = LocalDate.now().year - 1
        val (albumId, hilt) = albumWithLibrary(photo(95, lastYear, "fp-i1"), photo(96, lastYear, "fp-i2"))
        // fp-i1 goes onto the server first, so one of the two rule matches is already in the
        // album.
        runBlocking { backend.repository.addPhotosToAlbum(albumId, listOf("fp-i1")) }
        val rule = SmartAlbumRuleParser.parse("$lastYear 年的照片")!!.rule
        val import = hilt[AlbumImportViewModel::class.java]
        import.scanImportCandidates(albumId, rule, setOf("fp-i1"))
        val scanned = awaitOnMain(import.uiState, "scan") { state -> state.takeIf { it.phase == AlbumImportPhase.Confirm } }
        // fp-i1 is counted as already in the album, and only fp-i2 is left to import.
        assertEquals(1, scanned.alreadyInAlbumCount)
        // New photos start selected.
        assertEquals(listOf("fp-i2"), import.selectedFingerprintIds())

        val detail = hilt[AlbumDetailViewModel::class.java]
        // The detail model does the import. A non-null lastImportCount with isAddingPhotos false
        // means the add has finished.
        detail.importFingerprints(import.selectedFingerprintIds())
        awaitOnMain(detail.uiState, "imported") { state -> state.lastImportCount?.takeIf { !state.isAddingPhotos } }
        // fp-i1 comes from setup and fp-i2 from the import.
        assertEquals(setOf("fp-i1", "fp-i2"), runBlocking { backend.repository.listAlbumPhotos(albumId).items.map { it.fingerprintId }.toSet() })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once, before any test in the class builds view models.
            StandInBackend.serverForApp()
        }
    }
}
