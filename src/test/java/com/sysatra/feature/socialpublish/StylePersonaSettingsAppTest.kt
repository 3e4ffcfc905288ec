/*
 * Drives the persona settings and editor view models as the app builds them, after signing a fresh
 * account in on the server. Pushes to the server run in the background, so serverNamesWhen polls
 * the server's persona list and idles the main looper between tries. awaitOnMain waits on
 * view-model state, and local database rows are polled the same way. The tests cover starter
 * personas for a new account; adding, activating and deleting a persona on both sides; renaming a
 * persona and saving its profile through the editor; and a product description that keeps its
 * trailing space. Class setup points the app at the server once.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.service.StylePersonaRemoteAPI
import com.sysatra.feature.socialpublish.ui.Products
import com.sysatra.feature.socialpublish.ui.PublishContextEditorViewModel
import com.sysatra.feature.socialpublish.ui.StylePersonaSettingsViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The writing-style persona settings and a persona's profile editor, through the app's own view models and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StylePersonaSettingsAppTest {
    /**
     * The lower order makes this rule the outer one, so it starts before the compose rule and
     * finishes after it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = AuthTokenStore(context)
    /**
     * A separate client on the same token store lets the test read the server's persona list
     * directly, apart from the view models.
     */
    private val remote = StylePersonaRemoteAPI(NetworkModule.provideOkHttpClient(tokens, context))

    /**
     * Lets queued main-thread work run out after each test, before the next test starts.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The server's persona names once [done] holds for them (pushes run in the background). */
    private fun serverNamesWhen(done: (List<String>) -> Boolean): List<String> {
        // Makes up to 100 tries about 100 ms apart, so the wait lasts roughly ten seconds before
        // it fails. The access token is read again on every try.
        repeat(100) {
            val names = runBlocking { remote.list(tokens.getAccessToken()!!) }.map { it.displayName }
            if (done(names)) return names
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        throw AssertionError("server personas never matched")
    }

    @Test
    fun aNewAccountGetsTheStartersAndAnAddedPersonaIsActivatedAndDeletedOnTheServerToo() {
        runBlocking { StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits()) }
        val vm = appViewModel(StylePersonaSettingsViewModel::class.java)

        vm.reload()
        // Counts the list as loaded once it holds more than the single default row.
        val first = awaitOnMain(vm.state, "default row and starters") { s -> s.rows.takeIf { it.size > 1 } }
        // The default row comes first, has a null id, and is active on a fresh account.
        assertEquals(null, first.first().id)
        assertTrue(first.first().isActive)
        assertTrue(first.drop(1).all { it.category != null })

        // The name is passed with spaces around it, and the checks below find it without them.
        vm.addPersona(" 海边日常 ", "🌊")
        serverNamesWhen { "海边日常" in it }
        // Once pushed, the row goes by the server's id and is the active one.
        vm.reload()
        // A row's title is the emoji, a space, then the name.
        val added = awaitOnMain(vm.state, "the added persona, active") { s -> s.rows.find { it.title == "🌊 海边日常" && it.isActive } }
        // Activating the added persona takes the active mark off the default row.
        assertFalse(vm.state.value.rows.first().isActive)
        assertTrue(runBlocking { remote.list(tokens.getAccessToken()!!) }.any { it.id == added.id })
        // The deletion has to show up in two places: locally first, with the default becoming
        // active again, and then on the server.
        vm.deletePersona(added.id!!)
        awaitOnMain(vm.state, "the persona gone and the default active") { s ->
            s.takeIf { it.rows.none { row -> row.id == added.id } && it.rows.first().isActive }
        }
        serverNamesWhen { "海边日常" !in it }
    }

    @Test
    fun theEditorKeepsAProfileAndNameForTheActivePersonaOnly() {
        runBlocking { StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits()) }
        val settings = appViewModel(StylePersonaSettingsViewModel::class.java)
        settings.addPersona("海边日常", "🌊")
        serverNamesWhen { "海边日常" in it }
        settings.reload()
        val persona = awaitOnMain(settings.state, "the pushed persona, active") { s -> s.rows.find { it.title == "🌊 海边日常" && it.isActive } }

        val editor = appViewModel(PublishContextEditorViewModel::class.java)
        // With no persona id and resolveActivePersona set, the editor opens whichever persona is
        // active, here the one added above.
        editor.load(personaId = null, resolveActivePersona = true)
        awaitOnMain(editor.identity, "the active persona's identity") { it.takeIf { identity -> identity.canEdit && identity.name == "海边日常" } }
        // The name is submitted from its field, then leaving the editor saves the profile.
        editor.updateIdentityName("周末日常")
        editor.flushIdentity()
        val database = DatabaseModule.provideDatabase(context)
        // Waits for the rename to reach the local row before the profile is changed.
        repeat(100) {
            if (runBlocking { database.stylePersonaDao().getById(persona.id!!) }?.displayName == "周末日常") return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        database.close()
        // Changes the brief in the editor state only; the save below sends it.
        editor.update { it.copy(brief = "只写周末的事") }
        // Saved from a coroutine on the main thread, as the screen does, so that the identity
        // save still holding the editor's lock can finish there.
        val saving = CoroutineScope(Dispatchers.Main).launch { editor.saveNowAndAwait() }
        // settings.state serves only to drive the main-looper wait; the pick ignores the state and
        // just reports when the launched save has completed.
        awaitOnMain(settings.state, "the save") { saving.isCompleted.takeIf { it } }
        serverNamesWhen { "周末日常" in it }
        // Where the server no longer knew the persona's id, the push created it anew: wait until the
        // local row, and with it the active choice, goes by the server's id.
        val serverId = runBlocking { remote.list(tokens.getAccessToken()!!) }.single { it.displayName == "周末日常" }.id
        val stored = DatabaseModule.provideDatabase(context)
        // return@run leaves the whole wait as soon as a row with the server's id exists. After 100
        // tries of 20 ms each, it moves on without failing.
        run {
            repeat(100) {
                if (runBlocking { stored.stylePersonaDao().getById(serverId) } != null) return@run
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        stored.close()

        settings.reload()
        val rows = awaitOnMain(settings.state, "the renamed persona") { s -> s.rows.takeIf { rows -> rows.any { it.title == "🌊 周末日常" } } }
        // Only the renamed persona's subtitle shows the filled-brief marker; the default row's
        // subtitle does not.
        assertTrue(rows.single { it.title == "🌊 周末日常" }.subtitle.contains("已填补充说明"))
        assertFalse(rows.first().subtitle.contains("已填补充说明"))
        // A fresh editor reads the saved profile back.
        val reopened = appViewModel(PublishContextEditorViewModel::class.java)
        reopened.load(personaId = null, resolveActivePersona = true)
        // The brief comes back from storage rather than from the earlier editor's memory.
        awaitOnMain(reopened.state, "the saved brief") { it.brief.takeIf { brief -> brief == "只写周末的事" } }
    }

    @Test
    fun aProductDescriptionKeepsTheSpaceTypedAfterAWord() {
        // No sign-in happens here, because this check touches only the editor's local state.
        val editor = appViewModel(PublishContextEditorViewModel::class.java)
        editor.update { it.copy(products = listOf(ProductItem("马克杯"))) }
        compose.setContent { Products(editor, editor.state.collectAsState(), remember { mutableStateOf<Int?>(null) }) }
        // Finds the description field by its placeholder text and replaces its content with a word
        // followed by a space. The assertion checks that the trailing space reaches the state
        // unchanged.
        compose.onNodeWithText(context.getString(PublishContextEditorCopy.productsDescPlaceholderRes())).performTextReplacement("保温 ")
        assertEquals("保温 ", editor.state.value.products.single().description)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once, before any test in the class, so that every view model the app builds
            // talks to the server.
            StandInBackend.serverForApp()
        }
    }
}
