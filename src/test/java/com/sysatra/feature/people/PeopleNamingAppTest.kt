/*
 * Names a face cluster through the app's own PeopleViewModel and database. The test writes one
 * unnamed cluster, c1, with a face in photo 7, and closes the database before launching
 * MainActivity. It then takes the activity's PeopleViewModel, refuses a whitespace-only name and
 * saves a padded one. It reads back only through uiState, waiting with awaitOnMain for each
 * result: the save error, the Saved toast and the named group with the trimmed name.
 */
package com.sysatra.feature.people

import com.sysatra.feature.albums.signedOut
import org.junit.Before
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** People home and naming a face cluster, through the app's own PeopleViewModel and database. */
@RunWith(RobolectricTestRunner::class)
class PeopleNamingAppTest {
    /**
     * Each launch of MainActivity starts from the shared signed-out state.
     */
    @Before
    fun startSignedOut() = signedOut()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Joins every section of People home, so the test finds c1 wherever the app files it.
     */
    private fun PeopleClustersState.allClusterIds() =
        (named + unnamed + pendingNaming + reviewGroups + singleFaces + lowQuality).map { it.clusterId }

    @Test
    fun aFaceClusterOnPeopleHomeIsNamedAndABlankNameIsRefused() {
        // A cluster as the face index leaves it (one good face in an indexed photo), through the app's own DAOs.
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                // Photo 7 is the only local asset, and it holds c1's face.
                localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 7, uri = "content://media/external/images/media/7", dateTakenMillis = 1)))
                // faceCount 1 matches the single face row written below.
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", faceCount = 1))
                photoFaceDao().upsertAll(
                    listOf(PhotoFaceEntity(mediaId = 7, clusterId = "c1", bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f)),
                )
            }
            // The test's own handle is closed before MainActivity starts.
            close()
        }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: PeopleViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[PeopleViewModel::class.java] }
            // The lambda returns "c1" only once the cluster is present; awaitOnMain waits until it
            // gets a non-null value.
            awaitOnMain(vm.uiState, "cluster c1 on people home") { "c1".takeIf { id -> id in it.clusters.allClusterIds() } }

            vm.openNaming("c1")
            // A name of only spaces must be refused.
            vm.saveName("   ")
            awaitOnMain(vm.uiState, "save error") { it.saveError }
            // After the refusal, naming stays open on c1.
            assertEquals("c1", vm.uiState.value.namingClusterId)

            // Leading and trailing spaces must be trimmed before saving.
            vm.saveName(" 奶奶 ")
            // Waits for the Saved toast in particular and ignores any other toast.
            awaitOnMain(vm.uiState, "saved toast") { it.toast?.takeIf { toast -> toast == PeopleToast.Saved } }
            // A successful save closes naming.
            assertEquals(null, vm.uiState.value.namingClusterId)
            val group = awaitOnMain(vm.uiState, "named group") { state -> state.clusters.namedGroups.firstOrNull() }
            assertEquals("奶奶", group.displayName)
            // The group holds exactly the one named cluster.
            assertEquals(listOf("c1"), group.clusterIds)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before the test, so MainActivity uses this server setup.
            StandInBackend.serverForApp()
        }
    }
}
