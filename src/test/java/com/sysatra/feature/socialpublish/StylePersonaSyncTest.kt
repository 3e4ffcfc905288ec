/*
 * Each test gets a SocialStandIn with a freshly signed-in account and an in-memory database, plus
 * a persona API on the same HTTP client; every test builds new sync services over them. The tests
 * cover four areas. Pushing a local persona re-keys the row to the server's id, keeps its local
 * fields, and moves the active choice with it. Pulling replaces the local set, drops an active id
 * that is gone, and answers INDETERMINATE on a second pull. An empty account keeps its local rows,
 * then seeds starters and pushes them. Two PUT helpers send their requests on a thread other than
 * the caller's.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.StylePersonaDTO
import com.sysatra.feature.socialpublish.service.StylePersonaRemoteAPI
import com.sysatra.feature.socialpublish.service.StylePersonaStarterSeeder
import com.sysatra.feature.socialpublish.service.StylePersonaSyncService
import com.sysatra.feature.socialpublish.service.sendPutWithAuthRetry
import com.sysatra.feature.socialpublish.service.sendPutWithRefresh
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Writing-style personas kept in step with the stand-in backend's me/personas. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StylePersonaSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built again in setUp for every test, so each test has its own account and database.
     */
    private lateinit var standIn: SocialStandIn
    private lateinit var activePersona: ActivePersonaStore
    private lateinit var remote: StylePersonaRemoteAPI

    @Before
    fun setUp() = runBlocking {
        standIn = SocialStandIn(context)
        standIn.signInFreshAccount()
        activePersona = ActivePersonaStore(context)
        remote = StylePersonaRemoteAPI(standIn.okHttp)
    }

    @After
    fun tearDown() = runBlocking {
        activePersona.clearActiveId()
        standIn.database.close()
    }

    /**
     * Returns a new service on every call, so state kept inside one service does not carry over to
     * the next. The pull test keeps one instance to check its second pull.
     */
    private fun sync() = StylePersonaSyncService(
        standIn.database, remote, standIn.tokenStore, standIn.repository, activePersona,
        StylePersonaStarterSeeder(context, standIn.database),
    )

    /**
     * The fixed creation time and prompt are the device-side fields that the push test expects to
     * survive re-keying.
     */
    private fun localPersona(id: String, name: String) = StylePersonaEntity(
        id = id,
        displayName = name,
        emoji = "🌊",
        createdAtMillis = 1_000L,
        sortOrder = 0,
        personaPrompt = "写得像朋友聊天",
    )

    @Test
    fun aLocalPersonaIsCreatedOnTheServerAndTakesItsId() = runBlocking {
        val dao = standIn.database.stylePersonaDao()
        dao.upsert(localPersona("local-1", "海边日常"))
        activePersona.setActiveId("local-1")

        // The push returns the server's id, which serverPersonaId below relies on.
        sync().pushCreateOrUpdate("local-1")

        val stored = dao.getAll().single()
        // The id is given as the message, so a failure shows which id stayed.
        assertTrue(stored.id, stored.id != "local-1")
        assertEquals("海边日常", stored.displayName)
        // The device-only prompt and the creation time stay with the row, and the active choice
        // follows the new id.
        assertEquals("写得像朋友聊天", stored.personaPrompt)
        assertEquals(1_000L, stored.createdAtMillis)
        assertEquals(stored.id, activePersona.activeId())
        // The server now holds exactly one persona, under the same id as the local row.
        assertEquals(listOf(stored.id), remote.list(standIn.tokenStore.getAccessToken()!!).map { it.id })
    }

    @Test
    fun aPullReplacesTheLocalSetOnceAndDropsAVanishedActivePersona() = runBlocking {
        val dao = standIn.database.stylePersonaDao()
        dao.upsert(localPersona("local-1", "海边日常"))
        sync().pushCreateOrUpdate("local-1")
        val serverId = dao.getAll().single().id
        // This row is never pushed, so the server does not know it, and it is made the active one.
        dao.upsert(localPersona("only-here", "本机草稿"))
        activePersona.setActiveId("only-here")

        val service = sync()
        // RESTORED means the server's list replaced the local set.
        assertEquals(StylePersonaSyncService.PullOutcome.RESTORED, service.pullAndReplaceLocal())

        assertEquals(listOf(serverId), dao.getAll().map { it.id })
        // The active id named a row that the pull removed, so the id is cleared.
        assertEquals(null, activePersona.activeId())
        // A second pull waits for a new sign-in.
        assertEquals(StylePersonaSyncService.PullOutcome.INDETERMINATE, service.pullAndReplaceLocal())
    }

    @Test
    fun anAccountWithoutPersonasLeavesTheLocalOnesAndGetsTheStarters() = runBlocking {
        val dao = standIn.database.stylePersonaDao()
        dao.upsert(localPersona("local-1", "海边日常"))

        // REMOTE_EMPTY is the answer when the account has no personas, and the local row is left
        // in place.
        assertEquals(StylePersonaSyncService.PullOutcome.REMOTE_EMPTY, sync().pullAndReplaceLocal())
        assertEquals(listOf("local-1"), dao.getAll().map { it.id })

        // This call reports true for this account, and the checks that follow find seeded rows.
        assertTrue(sync().pullAndSeedIfNeeded())
        // At least one row now carries a non-blank source template id.
        val templates = dao.getAll().map { it.sourceTemplateId }.filter { it.isNotBlank() }
        assertTrue(templates.isNotEmpty())
        // The seeded set went up to the server in one sync.
        assertEquals(dao.getAll().size, remote.list(standIn.tokenStore.getAccessToken()!!).size)
    }

    /** A persona API whose requests add the thread they are sent on to [threads]. */
    private fun recordingApi(threads: MutableList<Thread>) = StylePersonaRemoteAPI(
        standIn.okHttp.newBuilder().addInterceptor { chain -> threads += Thread.currentThread(); chain.proceed(chain.request()) }.build(),
    )

    /** Pushes a local persona and gives its id on the server. */
    private suspend fun serverPersonaId(): String {
        standIn.database.stylePersonaDao().upsert(localPersona("local-1", "海边日常"))
        return sync().pushCreateOrUpdate("local-1")
    }

    @Test
    fun aPersonaPutWithAuthRetryIsSentOffTheCallersThread() = runBlocking {
        // A copy-on-write list takes the writes from request threads and the read from the test
        // thread safely together.
        val threads = CopyOnWriteArrayList<Thread>()
        val path = "me/personas/${serverPersonaId()}"

        val updated = recordingApi(threads).sendPutWithAuthRetry<StylePersonaDTO>(
            standIn.tokenStore.getAccessToken()!!, setOf(200), path, """{"display_name":"山里日常"}""", "application/json".toMediaType(),
        )

        assertEquals("山里日常", updated.displayName)
        // The test body runs on the runBlocking thread. At least one request must have been sent,
        // and none of them from that thread.
        assertTrue(threads.isNotEmpty() && Thread.currentThread() !in threads)
    }

    @Test
    fun aPersonaPutWithRefreshIsSentOffTheCallersThread() = runBlocking {
        val threads = CopyOnWriteArrayList<Thread>()
        val path = "me/personas/${serverPersonaId()}"
        val api = recordingApi(threads)

        // The same recording API is passed for both of the helper's API parameters, so any request
        // either one sends is recorded.
        val updated = sendPutWithRefresh(
            api, api, standIn.tokenStore.getAccessToken()!!, setOf(200), path, """{"display_name":"山里日常"}""", "application/json".toMediaType(),
        )

        assertEquals("山里日常", updated.displayName)
        assertTrue(threads.isNotEmpty() && Thread.currentThread() !in threads)
    }
}
