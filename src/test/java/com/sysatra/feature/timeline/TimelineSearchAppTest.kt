package com.sysatra.feature.timeline

import com.sysatra.feature.albums.signedOut
import org.junit.Before
import android.Manifest
import android.app.Application
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Text search on the Photos tab, through the app's own TimelineSearchViewModel: the device's photos,
 * matched by the scene labels the library index stored for them, and by file name on the search screen.
 */
@RunWith(RobolectricTestRunner::class)
class TimelineSearchAppTest {
    @Before
    fun startSignedOut() = signedOut()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun indexed(id: Long, labelsJson: String) = LocalAssetEntity(
        mediaId = id,
        uri = "content://media/external/images/media/$id",
        dateTakenMillis = 0,
        indexedAt = 1,
        visionTopLabelsJSON = labelsJson,
    )

    /** Photos 11..13 (IMG_0011.jpg ...) on the device, readable by the app. */
    private fun threeDevicePhotos() {
        val day = LocalDate.of(2024, 7, 20)
        FakeMediaStore.install(*(11L..13L).map { FakeMediaStore.image(it, day, "IMG_00$it.jpg") }.toTypedArray())
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    @Test
    fun aSceneWordFindsThePhotosIndexedWithThatScene() {
        threeDevicePhotos()
        // The rows the library index writes, through the app's own database and DAO.
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            database.localAssetDao().upsertAll(
                listOf(
                    indexed(11, """[{"id":"Beach","confidence":0.82},{"id":"sky","confidence":0.5}]"""),
                    indexed(12, """[{"id":"food","confidence":0.9}]"""),
                    indexed(13, """[{"id":"ocean","confidence":0.2}]"""),
                ),
            )
        }
        database.close()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: TimelineSearchViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[TimelineSearchViewModel::class.java] }

            vm.updateQuery("海边")
            // Only a label at or above the search confidence floor counts, matched case-insensitively.
            val found = awaitOnMain(vm.uiState, "beach result") { state -> state.result?.records?.takeIf { it.isNotEmpty() } }
            assertEquals(listOf(11L), found.map { it.id })

            vm.updateQuery("宠物")
            // No photo carries a pet label, so nothing matches (food and a weak ocean label don't count).
            val none = awaitOnMain(vm.uiState, "pet result") { state ->
                state.result?.takeIf { state.query == "宠物" && it.emptyReason != TimelineSearchEmptyReason.NONE }
            }
            assertEquals(emptyList<Long>(), none.records.map { it.id })
        }
    }

    @Test
    fun onTheSearchScreenASubmittedFileNameListsOnlyThatPhoto() {
        threeDevicePhotos()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity)[TimelineSearchViewModel::class.java]
                // The search route's content, in place of the signed-out root.
                activity.setContent { TimelineSearchScreen(onDismiss = {}, viewModel = vm) }
            }
            compose.onNode(hasSetTextAction()).performTextInput("IMG_0012")
            compose.onNode(hasSetTextAction()).performImeAction()
            val oneResult = "${context.getString(R.string.timeline_search_results_count)} 1"
            compose.waitUntil(15_000) { compose.onAllNodes(hasText(oneResult)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
