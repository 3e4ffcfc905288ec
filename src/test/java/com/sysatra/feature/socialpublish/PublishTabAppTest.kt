package com.sysatra.feature.socialpublish

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.core.database.DatabaseModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Publish tab's ways into the draft editor, through the app's navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val app = SignedInTabs()

    /** A library photo with its image served at its MediaStore uri. */
    private fun libraryPhoto(mediaId: Long) = runBlocking {
        val database = DatabaseModule.provideDatabase(context)
        addLibraryPhoto(context, database, mediaId, Uri.parse("content://media/external/images/media/$mediaId"))
        database.close()
    }

    /** Waits for the editor's deliver button to be enabled, which it is only with the draft's photos in. */
    private fun awaitEditorWithPhotos() {
        val deliver = hasText("Draft preview deliver to", substring = true)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(deliver and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(deliver).assertIsEnabled()
    }

    @Test
    fun aDraftRowOpensItsSavedDraft() {
        libraryPhoto(52)
        runBlocking {
            val database = DatabaseModule.provideDatabase(context)
            val history = CaptionGenerationHistoryStore(database)
            history.ensureSession("draft-52", listOf("52"), personaId = null)
            history.saveDraftCaption("draft-52", SocialPlatform.XIAOHONGSHU, null, "海边的周末", listOf("52"), null)
            database.close()
        }
        app.compose.onNodeWithText("Tab publish").performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("海边的周末")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("海边的周末").performClick()

        awaitEditorWithPhotos()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
