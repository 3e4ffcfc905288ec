package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.R as AppR
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.setDeviceOnline
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Albums tab as a signed-in user reaches it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AlbumsAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    private fun text(id: Int) = context.getString(id)

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signInWithFamily() = runBlocking {
        OnboardingStore(context).markPrivacyCompleted()
        backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
        backend.repository.createFamily("我们的家")
    }

    @Test
    fun anAlbumOnTheServerShowsOnTheAlbumsTabAndOpensToItsDetail() {
        signInWithFamily()
        runBlocking { backend.repository.createAlbum("山里的春天") }

        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(text(AppR.string.tab_albums))
            compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
            waitForText("山里的春天")
            compose.onAllNodesWithText("山里的春天").onFirst().performClick()
            // The new album has no photos: its detail opens on the empty state.
            waitForText(text(R.string.album_detail_empty_title))
        }
    }

    @Test
    fun anAlbumCreatedThroughTheViewModelReachesTheServer() {
        signInWithFamily()
        setDeviceOnline(context, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText(text(AppR.string.tab_albums))
            var created: com.sysatra.core.model.AlbumDto? = null
            scenario.onActivity { activity ->
                // The activity's default factory is Hilt's, so this is the app's own AlbumsViewModel.
                ViewModelProvider(activity)[AlbumsViewModel::class.java]
                    .createManualAlbum("  新年聚会 ", "family") { created = it }
            }
            compose.waitUntil(20_000) { created != null }
            assertEquals("新年聚会", created!!.title)
            val onServer = runBlocking { backend.repository.listMyAlbums() }
            assertTrue(onServer.any { it.id == created!!.id && it.title == "新年聚会" })
        }
    }

    @Test
    fun anInviteTokenJoinsTheAlbumAndABadOneShowsAJoinError() {
        val album = runBlocking {
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            val album = backend.repository.createAlbum("朋友的旅行", visibility = "friends")
            album to backend.repository.createAlbumInvite(album.id).token
        }
        signInWithFamily()
        setDeviceOnline(context, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText(text(AppR.string.tab_albums))
            var joined: com.sysatra.core.model.AlbumDto? = null
            lateinit var viewModel: AlbumsViewModel
            scenario.onActivity { activity ->
                viewModel = ViewModelProvider(activity)[AlbumsViewModel::class.java]
                activity.lifecycleScope.launch { viewModel.uiState.collect {} }
                activity.lifecycleScope.launch { viewModel.acceptAlbumInvite(album.second, null) { joined = it } }
            }
            compose.waitUntil(20_000) { joined != null }
            assertEquals(album.first.id, joined!!.id)
            assertTrue(runBlocking { backend.repository.listSharedAlbums() }.any { it.id == album.first.id })

            scenario.onActivity { activity ->
                activity.lifecycleScope.launch { viewModel.acceptAlbumInvite("NOSUCHTOKEN", null) { joined = null } }
            }
            compose.waitUntil(20_000) { viewModel.uiState.value.joinInvite.error != null }
            assertEquals(album.first.id, joined?.id)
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
