/*
 * Drives the People feature end to end through MainActivity and the app's own database. Each test
 * first writes three single-face clusters through the app's DAOs and closes that database handle.
 * It then launches MainActivity, takes PeopleViewModel or FaceReviewViewModel from the activity's
 * ViewModelProvider, acts on it, and waits on uiState with awaitOnMain after every step, because
 * results arrive asynchronously. The last test puts PeopleScreen into the activity itself and
 * checks its clicks through the Compose rule. Every test starts from the shared signedOut helper,
 * and the server is pointed once per class.
 */
package com.sysatra.feature.people

import com.sysatra.feature.albums.signedOut
import org.junit.Before
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** People home and face review: the screen, merging clusters into a named person (and undoing it), triage, hiding and restoring. */
@RunWith(RobolectricTestRunner::class)
class PeopleManageAppTest {
    /**
     * Runs the albums tests' signedOut helper before every test, so each MainActivity launch
     * starts from the same session state.
     */
    @Before
    fun startSignedOut() = signedOut()

    /**
     * An empty rule hosts no content of its own; ActivityScenario owns the activity, and the rule
     * only finds and clicks nodes in whatever that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Joins every section of PeopleClustersState, so a test can ask whether a cluster is anywhere
     * on People home without caring which section it landed in; duplicates across sections are
     * kept.
     */
    private fun PeopleClustersState.allClusterIds() =
        (named + unnamed + pendingNaming + reviewGroups + singleFaces + lowQuality).map { it.clusterId }

    /** Three clusters of one good face each, in photos 1..3, as the face index leaves them; c1 may carry a name. */
    private fun threeClusters(c1Name: String? = null) = DatabaseModule.provideDatabase(context).apply {
        runBlocking {
            // Photos 1..3 have dateTakenMillis equal to their id, so date order follows id order.
            localAssetDao().upsertAll((1L..3L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) })
            (1..3).forEach { personClusterDao().upsert(PersonClusterEntity(clusterId = "c$it", faceCount = 1)) }
            // c1 is upserted again under the same id, now with a name, tier "confident" and
            // userConfirmed, so a named person exists only when c1Name is given.
            c1Name?.let { personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", displayName = it, faceCount = 1, tier = "confident", userConfirmed = true)) }
            // Photo n holds exactly one face, in cluster "cn", with the same box and a quality of
            // 0.8.
            photoFaceDao().upsertAll(
                (1..3).map { PhotoFaceEntity(mediaId = it.toLong(), clusterId = "c$it", bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f) },
            )
        }
        // Closes the handle this helper opened, before any test launches MainActivity.
        close()
    }

    @Test
    fun aClusterMergedIntoAPersonJoinsItUndoSplitsItAndAHiddenClusterCanBeRestored() {
        // No name is given, so all three clusters start unnamed.
        threeClusters()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: PeopleViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[PeopleViewModel::class.java] }
            // Waits until all three clusters are loaded before acting, since the view model reads
            // the database asynchronously.
            awaitOnMain(vm.uiState, "three clusters") { state -> state.takeIf { it.clusters.allClusterIds().containsAll(listOf("c1", "c2", "c3")) } }
            // saveName names whichever cluster openNaming selected, so the two calls must come in
            // this order.
            vm.openNaming("c1")
            vm.saveName("奶奶")
            // The first named group is kept as the merge target for the steps below.
            val grandma = awaitOnMain(vm.uiState, "named group") { state -> state.clusters.namedGroups.firstOrNull() }

            // The picker is opened for c2's item; the !! fails the test at once if c2 is not
            // loaded.
            vm.openMergePickerForCluster(vm.findCluster("c2")!!)
            vm.mergeInto(grandma)
            // The ids are compared as a set, so the order of clusters inside the group does not
            // matter; the group must also be the only named one.
            val merged = awaitOnMain(vm.uiState, "c2 in 奶奶") { state ->
                state.clusters.namedGroups.singleOrNull()?.takeIf { it.clusterIds.toSet() == setOf("c1", "c2") }
            }
            assertEquals("奶奶", merged.displayName)
            // Undo takes c2 back out, leaving the group with exactly c1.
            vm.undoLastAction()
            awaitOnMain(vm.uiState, "c2 out of 奶奶 again") { state ->
                state.clusters.namedGroups.singleOrNull()?.takeIf { it.clusterIds == listOf("c1") }
            }

            // Triage of an unnamed cluster lists the photos its faces are in.
            vm.openTriage("c3")
            // Waits for loading to finish, because triagePhotos can be empty while the photos are
            // still being read.
            val triage = awaitOnMain(vm.uiState, "triage photos") { state -> state.triagePhotos.takeIf { !state.triagePhotosLoading } }
            // c3's only face is in photo 3.
            assertEquals(listOf(3L), triage.map { it.mediaId })
            vm.dismissTriage()

            // Once hidden, c3 must be gone from every section that allClusterIds joins.
            vm.hideCluster("c3")
            awaitOnMain(vm.uiState, "c3 off people home") { state -> state.takeIf { "c3" !in it.clusters.allClusterIds() } }
            vm.openHiddenSheet()
            // Both conditions are needed: the sheet flag and a non-empty list can arrive in
            // separate emissions.
            val hidden = awaitOnMain(vm.uiState, "hidden sheet") { state -> state.hiddenPeople.takeIf { state.showHiddenSheet && it.isNotEmpty() } }
            assertEquals(listOf("c3"), hidden.map { it.clusterId })
            vm.unhideCluster("c3")
            // Restoring empties the hidden list and puts c3 back on People home.
            awaitOnMain(vm.uiState, "c3 back") { state -> state.takeIf { it.hiddenPeople.isEmpty() && "c3" in it.clusters.allClusterIds() } }
        }
    }

    @Test
    fun faceReviewMergesTheSelectedClustersIntoAPersonAndCountsThem() {
        // This time c1 is seeded already named 奶奶.
        threeClusters(c1Name = "奶奶")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: FaceReviewViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[FaceReviewViewModel::class.java] }
            // singleOrNull makes the wait also require exactly one named group.
            val grandma = awaitOnMain(vm.uiState, "named group") { state -> state.clusters.namedGroups.singleOrNull() }
            // Two clusters are selected; openMergePicker then takes this selection.
            vm.toggleSelection("c2")
            vm.toggleSelection("c3")
            vm.openMergePicker()
            // The ids come from mergePickerClusterIds, which openMergePicker filled; the !! fails
            // the test if the picker did not take the selection.
            vm.mergeSelectedInto(vm.uiState.value.mergePickerClusterIds!!, grandma)
            val toast = awaitOnMain(vm.uiState, "merged toast") { it.toast }
            // The count of 2 matches the two selected clusters, c2 and c3.
            assertEquals(PeopleToast.FaceReviewMerged(count = 2, displayName = "奶奶"), toast)
            // Merging ends selection mode.
            assertEquals(false, vm.uiState.value.selectionActive)
            // All three clusters now sit in the one named group.
            awaitOnMain(vm.uiState, "all three in 奶奶") { state ->
                state.clusters.namedGroups.singleOrNull()?.takeIf { it.clusterIds.toSet() == setOf("c1", "c2", "c3") }
            }
        }
    }

    @Test
    fun onTheScreenANamedPersonOpensTheirPageAndAnUnnamedFaceOpensNaming() {
        threeClusters(c1Name = "奶奶")
        // Records what PeopleScreen hands to onOpenPerson.
        val opened = mutableListOf<String>()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity)[PeopleViewModel::class.java]
                // The people route's content, in place of the signed-out root.
                activity.setContent {
                    // namingClusterId is null so no naming sheet opens at start; the activity's
                    // own view model is passed in, so the screen shows the seeded data.
                    PeopleScreen(namingClusterId = null, onNavigateBack = {}, onOpenPerson = { opened += it }, onOpenFaceReview = {}, model = vm)
                }
            }
            // Allows up to 15 s for the name to render, because the view model loads from the
            // database asynchronously.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("奶奶").performClick()
            // Tapping the person passes the display name 奶奶, not the cluster id.
            compose.runOnIdle { assertEquals(listOf("奶奶"), opened) }

            // Unnamed faces c2 and c3 can each show the name action, so the first match is tapped.
            compose.onAllNodesWithText(context.getString(R.string.people_name_action)).onFirst().performClick()
            // The naming sheet is recognised by its continue button.
            compose.onNodeWithText(context.getString(R.string.people_continue)).assertExists()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test in the class, so every MainActivity launched here uses
            // this server setup.
            StandInBackend.serverForApp()
        }
    }
}
