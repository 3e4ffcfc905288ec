/*
 * Creates smart, event and people albums through AlbumsViewModel, seeding local photos, person
 * clusters and faces straight into its database. It checks the match estimates, the server's album
 * list and what AlbumDetailViewModel shows on the new album's page. Results arrive through
 * callbacks stored in local vars, and awaitOnMain polls the ui state until they are set. Each
 * album page gets its own AlbumsHiltViewModels with the albumId argument and clears it in a
 * finally block, separate from the models shared by the test.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The album create sheets (smart, event, people) through the app's own AlbumsViewModel. */
@RunWith(RobolectricTestRunner::class)
class AlbumCreateAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    private val models = AlbumsHiltViewModels(context)

    @Before
    fun signedInAndOnline() {
        // The cloud-sync preference is cleared before signing in so that no earlier test's choice
        // carries over.
        runBlocking { AlbumCloudSyncPreferenceStore(context).clearForTests() }
        signInFreshAccountOnline(context, backend)
    }

    @After
    fun leave() = models.clear()

    /**
     * Epoch millis of local midnight on the 15th; for example, day(2024, 5) is 15 May 2024 at
     * 00:00 in the device zone. A mid-month day stays clear of month and year edges.
     */
    private fun day(year: Int, month: Int) =
        LocalDate.of(year, month, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // Rules look at the last two years of the library.
    private val lastYear = LocalDate.now().year - 1

    /**
     * A library row with a media-store style content URI built from the id.
     */
    private fun photo(id: Long, takenAt: Long) =
        LocalAssetEntity(mediaId = id, uri = "content://media/external/images/media/$id", dateTakenMillis = takenAt, indexedAt = 1)

    /**
     * The new album's page. (Its first photos are not checked: enrolling them prepares their content
     * identity, which needs the content-fingerprint namespace left blank in this tree.)
     */
    private fun <T> albumPage(album: AlbumDto, pick: (AlbumDetailUiState) -> T?): T {
        // A separate set of view models given albumId as an argument for AlbumDetailViewModel.
        val detail = AlbumsHiltViewModels(context, mapOf("albumId" to album.id))
        try {
            val vm = detail[AlbumDetailViewModel::class.java]
            // Waits until the page has loaded its album and pick returns non-null.
            return awaitOnMain(vm.uiState, "album page") { state -> state.takeIf { !state.isLoading && it.album != null }?.let(pick) }
        } finally {
            detail.clear()
        }
    }

    @Test
    fun aDescribedSmartAlbumEstimatesItsMatchesAndKeepsItsRule() {
        val vm = models[AlbumsViewModel::class.java]
        // Photo 31 falls in June of last year and photo 32 in January of this year, so a rule for
        // last year matches one photo.
        runBlocking { vm.database.localAssetDao().upsertAll(listOf(photo(31, day(lastYear, 6)), photo(32, day(lastYear + 1, 1)))) }

        var parsed: SmartAlbumParseResult? = null
        vm.parseSmartAlbumDescription("$lastYear 年的照片") { parsed = it }
        // The cast fails the test if parsing gave anything but Success.
        val outcome = (awaitOnMain(vm.uiState, "parsed rule") { parsed } as SmartAlbumParseResult.Success).outcome
        var estimate: SmartAlbumRuleMatchEstimate? = null
        vm.estimateSmartAlbumMatches(outcome.rule) { estimate = it }
        assertEquals(1, awaitOnMain(vm.uiState, "estimate") { estimate }.totalMatchCount)

        var created: AlbumDto? = null
        // A title of only spaces is refused with the create-failed toast.
        vm.createConfirmedSmartAlbum("  ", "$lastYear 年的照片", outcome.rule) { created = it }
        awaitOnMain(vm.uiState, "blank title refused") { it.toast?.takeIf { t -> t == AlbumsToast.Res(R.string.albums_create_failed) } }
        vm.createConfirmedSmartAlbum("$lastYear", "$lastYear 年的照片", outcome.rule) { created = it }
        val album = awaitOnMain(vm.uiState, "smart album") { created }
        // The rule is kept with the album and shown on its page.
        assertEquals("$lastYear 年的照片", albumPage(album) { it.smartRuleDescription.takeIf { _ -> it.isSmartRuleEnabled } })
    }

    @Test
    fun anEventAlbumIsCreatedAsASharedShellAndItsCollectSettingsCanBeChanged() {
        val vm = models[AlbumsViewModel::class.java]
        var created: AlbumDto? = null
        // From these positional arguments, the settings sheet below reads back wifiOnly as true
        // and a window starting on 15 May 2024.
        vm.createEventAlbum("Wedding", java.util.Date(day(2024, 5)), java.util.Date(day(2024, 6)), true, true, false) { created = it }
        val album = awaitOnMain(vm.uiState, "event album") { created }
        assertEquals("event", album.type)
        val server = runBlocking { backend.repository.listMyAlbums() }.single { it.id == album.id }
        // No visibility is passed here, yet the server album is friends-visible.
        assertEquals("Wedding" to "friends", server.title to server.visibility)

        // Its page offers the collect settings chosen at creation; turning collecting off sticks.
        val page = AlbumsHiltViewModels(context, mapOf("albumId" to album.id))
        try {
            val detail = page[AlbumDetailViewModel::class.java]
            awaitOnMain(detail.uiState, "event page") { state -> state.takeIf { !it.isLoading && it.album != null && it.eventAutoCollectEnabled } }
            detail.showEventAutoCollectSettingsSheet()
            // The draft is read right after the sheet is shown, without awaiting, so the call
            // itself must set it.
            val draft = detail.uiState.value.eventAutoCollectSettingsDraft!!
            // This is not a first setup, because the collect settings were chosen when the album
            // was made.
            assertEquals(false to true, detail.uiState.value.eventAutoCollectFirstSetup to draft.wifiOnly)
            assertEquals(java.util.Date(day(2024, 5)).time, draft.windowStartEpochMs)
            detail.saveEventAutoCollectSettings(draft.copy(isEnabled = false))
            // Reloaded so the off state is read back from what was saved, with the local settings
            // still present.
            detail.load()
            awaitOnMain(detail.uiState, "collecting off") { state -> state.takeIf { !it.isLoading && !it.eventAutoCollectEnabled && it.hasLocalAutoCollectSettings } }
        } finally {
            page.clear()
        }
    }

    @Test
    fun aPeopleAlbumIsCreatedOnTheServerWithItsPeopleRule() {
        val vm = models[AlbumsViewModel::class.java]
        runBlocking {
            val db = vm.database
            db.localAssetDao().upsertAll(listOf(photo(41, day(lastYear, 3)), photo(42, day(lastYear, 4))))
            db.personClusterDao().upsert(PersonClusterEntity(clusterId = "g", displayName = "奶奶", faceCount = 2))
            db.personClusterDao().upsert(PersonClusterEntity(clusterId = "m", displayName = "妈妈", faceCount = 1))
            fun face(media: Long, cluster: String) =
                PhotoFaceEntity(mediaId = media, clusterId = cluster, bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f)
            // Photo 41 has faces from clusters g and m; photo 42 has a face only from g.
            db.photoFaceDao().upsertAll(listOf(face(41, "g"), face(41, "m"), face(42, "g")))
        }
        // Only the photo where both appear counts.
        var estimate: SmartAlbumRuleMatchEstimate? = null
        // !! fails the test if makeRule gives no rule.
        vm.estimateSmartAlbumMatches(PersonShareAlbumCreateForm.makeRule(listOf("奶奶", "妈妈"), 2)!!) { estimate = it }
        assertEquals(1, awaitOnMain(vm.uiState, "estimate") { estimate }.totalMatchCount)

        var created: AlbumDto? = null
        vm.createPersonShareAlbum("Grandma and mum", listOf("奶奶", "妈妈"), 2) { created = it }
        val album = awaitOnMain(vm.uiState, "people album") { created }
        assertTrue(runBlocking { backend.repository.listMyAlbums() }.any { it.id == album.id })
        // takeIf { has -> has } turns false into null, so the wait goes on until the rule shows.
        assertTrue(albumPage(album) { it.hasPersonShareRule.takeIf { has -> has } })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
