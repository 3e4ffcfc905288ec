/*
 * Base class for the album page's Robolectric tests. Before each test it clears the session and
 * puts the device online. Tests build the detail view model through detail, and after each test
 * the models are cleared and the main looper is drained. The shared StandInBackend supplies the
 * repository that tests use to seed and check server state.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** What the album page's tests share: a host for the page, the stand-in server, an online device, and the page's view model. */
abstract class AlbumPageFixture {
    protected val context = ApplicationProvider.getApplicationContext<Context>()
    protected val backend = StandInBackend(context)
    protected val repository = backend.repository
    protected var models: AlbumsHiltViewModels? = null

    /**
     * Order 0 makes the host rule wrap the compose rule.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun signedOutAndOnline() {
        runBlocking { AuthTokenStore(context).clearSession() }
        deviceOnline(context)
    }

    @After
    fun leave() {
        // Idling the main looper after clearing runs whatever is still queued on the main thread
        // before the next test.
        models?.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The map supplies the albumId the view model is built for. The models are kept so leave can
     * clear them.
     */
    protected fun detail(albumId: String): AlbumDetailViewModel =
        AlbumsHiltViewModels(context, mapOf("albumId" to albumId)).also { models = it }[AlbumDetailViewModel::class.java]

    /**
     * Fingerprint ids are collected as a set, so assertions ignore order and duplicates.
     */
    protected fun serverPhotos(albumId: String) = runBlocking { repository.listAlbumPhotos(albumId).items.map { it.fingerprintId }.toSet() }
}
