package com.sysatra.feature.socialpublish

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.MemoirMaterialEntryEntity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.albums.AlbumsHiltViewModels
import com.sysatra.feature.socialpublish.domain.MemoirImportTier
import com.sysatra.feature.socialpublish.domain.StyleSampleScreenshotPlacement
import com.sysatra.feature.socialpublish.service.StyleSampleVerdictStore
import com.sysatra.feature.socialpublish.ui.MemoirImportDialog
import com.sysatra.feature.socialpublish.ui.PublishMaterialLibraryViewModel
import com.sysatra.feature.timeline.awaitOnMain
import java.io.ByteArrayInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.socialpublish.ui.PublishMaterialLibraryCopy
import com.sysatra.feature.socialpublish.ui.PublishMaterialLibraryScreen
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The material library screen with the app's view model: the library's screenshots sorted into lanes
 * by their verdicts, imported ones kept out until removed, and an analysis that finds no post.
 */
@RunWith(RobolectricTestRunner::class)
class PublishMaterialLibraryAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun text(id: Int) = context.getString(id)

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun screenshotsAreSortedImportedOnesStayOutUntilRemovedAndAnUnreadableBatchImportsNothing() {
        runBlocking {
            AuthTokenStore(context).clearSession()
            StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
            DatabaseModule.provideDatabase(context).apply {
                localAssetDao().upsertAll(
                    (21L..24L).map { id ->
                        LocalAssetEntity(mediaId = id, uri = "content://media/external/images/media/$id", dateTakenMillis = id * 1_000L, contentKindRaw = "screenCapture")
                    },
                )
                memoirMaterialEntryDao().insertAll(
                    listOf(MemoirMaterialEntryEntity("entry-24", "24", null, "去年的朋友圈", null, 2024, 5, 1, null, 24_000L, true, 24_000L)),
                )
                close()
            }
            StyleSampleVerdictStore(context).save(StyleSampleScreenshotPlacement.INCLUDE, "22")
        }

        // Built by the app's graph without an activity of its own, so the screen is the only one shown.
        val viewModels = AlbumsHiltViewModels(context)
        val vm = viewModels[PublishMaterialLibraryViewModel::class.java]
        val loaded = awaitOnMain(vm.state, "the sorted screenshots") { s -> s.takeIf { !s.isLoadingStatus && !s.isScreening && s.collapsed.size == 2 } }
        assertEquals(listOf("23", "22", "21"), loaded.pool.map { it.ref })
        // The one with an include verdict is a straight sample and chosen; the device reads no text
        // from the others, so they wait in the collapsed lane.
        assertEquals(listOf("22"), loaded.included.map { it.ref })
        assertEquals(listOf("23", "21"), loaded.collapsed.map { it.ref })
        assertEquals(setOf("22"), loaded.selectedRefs)
        assertFalse(loaded.statusFailed)
        assertEquals(MemoirImportTier.FIRST_FREE, loaded.quota.tier)
        assertEquals(listOf("entry-24"), loaded.importedEntries.map { it.id })

        // Removing the imported post on the screen puts its screenshot back among the candidates.
        var done = false
        compose.setContent { PublishMaterialLibraryScreen(onDone = { done = true }, viewModel = vm) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("去年的朋友圈"))
        compose.onNodeWithText("去年的朋友圈").assertIsDisplayed()
        compose.onNodeWithContentDescription(text(PublishMaterialLibraryCopy.removeA11yRes())).performClick()
        compose.onNodeWithText(text(PublishMaterialLibraryCopy.removeActionRes())).performClick()
        awaitOnMain(vm.state, "the removed entry's screenshot back") { s -> s.takeIf { s.importedEntries.isEmpty() && !s.isScreening && "24" in s.pool.map { it.ref } } }
        compose.onNodeWithText("去年的朋友圈").assertDoesNotExist()
        assertEquals(listOf("24", "23", "22", "21"), vm.state.value.pool.map { it.ref })

        // The chosen screenshot is analysed; the device reads no post from it, so nothing is imported
        // and the screen stays open after the notice.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(PublishMaterialLibraryCopy.analyze(context.resources, 1)))
        compose.onNodeWithText(PublishMaterialLibraryCopy.analyze(context.resources, 1)).performClick()
        awaitOnMain(vm.state, "the analysis outcome") { s -> s.dialog as? MemoirImportDialog.Outcome }
        assertFalse((vm.state.value.dialog as MemoirImportDialog.Outcome).dismissOnOk)
        compose.onNodeWithText(text(PublishMaterialLibraryCopy.okRes())).performClick()
        compose.waitForIdle()
        assertEquals(null, vm.state.value.dialog)
        assertFalse(done)
        assertTrue(vm.state.value.importedEntries.isEmpty())
        viewModels.clear()
    }

    @Test
    fun anAnalysisRunningWhileTheActivityIsRecreatedGoesOnToItsOutcome() {
        runBlocking {
            AuthTokenStore(context).clearSession()
            DatabaseModule.provideDatabase(context).apply {
                localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 31L, uri = "content://media/external/images/media/31", dateTakenMillis = 31_000L, contentKindRaw = "screenCapture")))
                close()
            }
            StyleSampleVerdictStore(context).save(StyleSampleScreenshotPlacement.INCLUDE, "31")
        }
        // The screenshot's bytes are held back, so the analysis is still reading it when the activity is recreated.
        val held = CountDownLatch(1)
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/31")) { held.await(30, TimeUnit.SECONDS); ByteArrayInputStream(ByteArray(0)) }
        val viewModels = AlbumsHiltViewModels(context)
        val vm = viewModels[PublishMaterialLibraryViewModel::class.java]
        awaitOnMain(vm.state, "the chosen screenshot") { s -> s.takeIf { !s.isLoadingStatus && s.selectedRefs == setOf("31") } }
        compose.setContent { PublishMaterialLibraryScreen(onDone = {}, viewModel = vm) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(PublishMaterialLibraryCopy.analyze(context.resources, 1)))
        compose.onNodeWithText(PublishMaterialLibraryCopy.analyze(context.resources, 1)).performClick()
        assertTrue(vm.state.value.isAnalyzing)

        // A rotation disposes the screen's composition but keeps its view model: the user never left, so the
        // analysis goes on and reports its outcome.
        compose.activityRule.scenario.recreate()
        assertTrue(vm.state.value.isAnalyzing)
        held.countDown()
        awaitOnMain(vm.state, "the analysis outcome") { s -> s.dialog as? MemoirImportDialog.Outcome }
        viewModels.clear()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
