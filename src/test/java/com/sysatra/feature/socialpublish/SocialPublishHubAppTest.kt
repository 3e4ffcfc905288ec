/*
 * Seeds the app database with three photos taken a few minutes ago and stores an active persona id
 * that matches no persona. It then builds the hub view model the way the app does and waits on the
 * main looper for a loaded state that has recommendations. The test checks that the window is
 * today, that the preview uris and media ids come from the seeded rows, and that the missing
 * persona falls back to the default name with its stored id cleared. Teardown idles the main
 * looper before clearing the id, so queued view-model work runs first.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.ui.HubRecommendationWindow
import com.sysatra.feature.socialpublish.ui.SocialPublishHubViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The publishing hub through the app's own view model: today's photos as a recommendation, and the active persona's name. */
@RunWith(RobolectricTestRunner::class)
class SocialPublishHubAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val activePersona = ActivePersonaStore(context)

    @After
    fun close() = runBlocking {
        shadowOf(Looper.getMainLooper()).idle()
        activePersona.clearActiveId()
    }

    @Test
    fun todaysPhotosAreRecommendedAndAVanishedPersonaFallsBackToTheDefault() {
        val now = System.currentTimeMillis()
        // Maps ids 1 to 3 to content uris. Each row below is dated id minutes before now, so the
        // three photos were taken 1, 2 and 3 minutes ago.
        val uris = (1L..3L).associateWith { Uri.parse("content://media/external/images/media/$it") }
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll(
                    uris.map { (id, uri) -> LocalAssetEntity(mediaId = id, uri = uri.toString(), dateTakenMillis = now - id * 60_000L, latitude = 31.23, longitude = 121.47, memoryScore = 0.9) },
                )
            }
            // The handle is closed once the rows are written, because from here on the test reads
            // only through the view model.
            close()
        }
        runBlocking { activePersona.setActiveId("deleted-persona") }

        val hub = appViewModel(SocialPublishHubViewModel::class.java)
        val state = awaitOnMain(hub.state, "today's recommendation") { s -> s.takeIf { !it.isLoading && it.recommendations.isNotEmpty() } }
        assertEquals(HubRecommendationWindow.TODAY, state.window)
        val row = state.recommendations.first()
        assertTrue(row.previewUris.isNotEmpty() && uris.values.containsAll(row.previewUris))
        assertTrue(uris.keys.containsAll(runBlocking { hub.mediaIdsForRecommendation(row) }))
        assertEquals("默认发布", state.activePersonaName)
        // The fallback also removes the stored id, so reading it back gives null rather than the
        // deleted persona's id.
        assertNull(runBlocking { activePersona.activeId() })
    }
}
