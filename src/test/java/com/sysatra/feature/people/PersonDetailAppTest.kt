package com.sysatra.feature.people

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.model.FamilySummary
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.awaitOnMain
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Person detail through the app's own PersonDetailViewModel: the person's photos, removing and adding some, sharing the person. */
@RunWith(RobolectricTestRunner::class)
class PersonDetailAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private val backend = StandInBackend(context)

    // Signed out before, and again after, so no later test starts MainActivity signed in.
    @Before
    @After
    fun signedOut() = runBlocking { backend.tokenStore.clearSession() }

    /** A face embedding as the face index stores it: a 128-d vector pointing mostly along [axis]. */
    private fun embedding(axis: Int, tilt: Float = 0f) =
        FaceEmbeddingCodec.toBytes(FloatArray(128) { i -> if (i == axis) 1f else if (i == axis + 1) tilt else 0f })

    private fun face(mediaId: Long, clusterId: String, embedding: ByteArray) =
        PhotoFaceEntity(mediaId = mediaId, clusterId = clusterId, bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f, embedding = embedding)

    /**
     * A person the user named: one confirmed cluster with a face in each of photos 1..3. Unnamed
     * clusters: c2 with a face like hers in photo 4, c3 with someone else's in photo 5.
     */
    private fun grandmaInThreePhotos() {
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll((1L..5L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it * 1000) })
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", displayName = "奶奶", faceCount = 3, tier = "confident", userConfirmed = true))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", faceCount = 1))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c3", faceCount = 1))
                photoFaceDao().upsertAll((1L..3L).map { face(it, "c1", embedding(0)) } + face(4, "c2", embedding(0, tilt = 0.3f)) + face(5, "c3", embedding(10)))
            }
            close()
        }
    }

    // The person route passes the name as its navigation argument.
    private fun personDetail(displayName: String) = appViewModel(PersonDetailViewModel::class.java, "displayName" to displayName)

    @Test
    fun thePersonsPhotosAreListedAndRemovedPhotosStayOff() {
        grandmaInThreePhotos()
        val vm = personDetail("奶奶")
        val loaded = awaitOnMain(vm.uiState, "three photos") { state -> state.takeIf { !it.isLoading && it.photos.size == 3 } }
        assertEquals("奶奶", loaded.group?.displayName)
        assertEquals(setOf(1L, 2L, 3L), loaded.photos.map { it.mediaId }.toSet())

        vm.requestRemoveSelectedPhotos(setOf(1L, 2L))
        assertEquals(setOf(1L, 2L), vm.uiState.value.bulkRemoveCandidates?.map { it.mediaId }?.toSet())
        vm.confirmBulkRemove(setOf(1L, 2L))
        awaitOnMain(vm.uiState, "removed toast") { state -> state.toast?.takeIf { state.bulkRemoveCandidates == null } }
        // Reloaded from the app's database, the person keeps only the photo left.
        vm.load()
        val after = awaitOnMain(vm.uiState, "one photo") { state -> state.takeIf { !it.isLoading && it.photos.size == 1 } }
        assertEquals(listOf(3L), after.photos.map { it.mediaId })
    }

    @Test
    fun addMoreOffersOnlyLookAlikeFacesAndAddsTheChosenOnes() {
        grandmaInThreePhotos()
        val vm = personDetail("奶奶")
        awaitOnMain(vm.uiState, "three photos") { state -> state.takeIf { !it.isLoading && it.photos.size == 3 } }
        vm.startAddMore()
        val ready = awaitOnMain(vm.uiState, "candidates") { it.addMoreSheet as? AddMoreSheetState.Ready }
        assertEquals(listOf(4L to "c2"), ready.candidates.map { it.mediaId to it.sourceClusterId })

        vm.confirmAddMore(ready.candidates.map { it.id }.toSet())
        assertEquals(PeopleToast.AddedPhotos(1, "奶奶"), awaitOnMain(vm.uiState, "added toast") { it.toast })
        val after = awaitOnMain(vm.uiState, "four photos") { state -> state.takeIf { it.photos.size == 4 } }
        assertEquals(setOf(1L, 2L, 3L, 4L), after.photos.map { it.mediaId }.toSet())
    }

    @Test
    fun renamingThePersonKeepsItOnScreenUnderTheNewName() {
        grandmaInThreePhotos()
        val vm = personDetail("奶奶")
        awaitOnMain(vm.uiState, "three photos") { state -> state.takeIf { !it.isLoading && it.photos.size == 3 } }
        vm.rename("外婆")
        val renamed = awaitOnMain(vm.uiState, "renamed person") { state -> state.takeIf { !it.isLoading && it.group?.displayName == "外婆" } }
        assertEquals(3, renamed.photos.size)
    }

    @Test
    fun sharingAPersonWithTheFamilyAsksOnceThenPublishesItToTheServer() {
        grandmaInThreePhotos()
        val vm = personDetail("奶奶")
        awaitOnMain(vm.uiState, "person") { it.group }
        runBlocking {
            backend.signInWithSms(StandInBackend.freshPhoneDigits())
            // As family onboarding leaves it: the family created and kept on the device.
            val family = backend.repository.createFamily("Lins")
            backend.tokenStore.saveFamily(FamilySummary(family.id, "Lins", family.inviteCode, family.memberCount))
        }
        // The first share shows the onboarding sheet instead of sharing at once.
        vm.onShareToggleRequested(true)
        awaitOnMain(vm.uiState, "onboarding") { state -> true.takeIf { state.showShareOnboarding } }
        assertEquals(false, vm.uiState.value.isSharedWithFamily)

        vm.confirmShareOnboarding()
        val shared = awaitOnMain(vm.uiState, "shared") { state -> state.takeIf { it.isSharedWithFamily && it.toast != null } }
        assertEquals(null, shared.saveError)
        // The family server now holds the person, marked shared.
        val people = runBlocking { backend.repository.listPeople() }
        assertEquals(listOf("奶奶" to true), people.map { it.displayName to it.shared })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
