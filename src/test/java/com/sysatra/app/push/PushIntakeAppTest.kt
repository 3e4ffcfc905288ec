package com.sysatra.app.push

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.navigation.PendingAlbumDeepLink
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.InAppMessage
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.stubs.server.StubServer
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Push intake as the Getui SDK hands it to the app's GetuiIntentService (Hilt-injected): the client
 * id registered with the stand-in server, and payloads routed into the in-app inbox, the album stores
 * and the pending deep link.
 */
@RunWith(RobolectricTestRunner::class)
class PushIntakeAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val messages = InAppMessageStore(context)
    /**
     * The deep-link store comes from the app's Hilt graph through `AppEntryPoint`, not from a
     * store the test builds itself.
     */
    private val deepLinks = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).pendingAlbumDeepLinkStore()

    /**
     * Each call builds and creates a fresh service, and the tests then call its Getui callbacks
     * directly on that instance.
     */
    private fun service() = Robolectric.buildService(GetuiIntentService::class.java).create().get()

    @Before
    fun signedOutWithNoLinkPending() {
        // Signs out so that a client id is registered only after the test's own sign-in.
        runBlocking { AuthTokenStore(context).clearSession() }
        // Drops a deep link left by an earlier test, so `pending` shows only what this test's
        // pushes set.
        deepLinks.consume()
    }

    /** Polls [pick] for about 10 s: the service routes on its own IO scope. */
    private fun <T> eventually(what: String, pick: suspend () -> T?): T {
        // 200 tries with a 50 ms sleep between them is about 10 s, and the first non-null result
        // is returned at once.
        repeat(200) {
            runBlocking { pick() }?.let { return it }
            Thread.sleep(50)
        }
        // `fail` returns normally as far as Kotlin can tell, so the `throw` is needed to give the
        // function its `T` return type.
        fail("no $what")
        throw AssertionError()
    }

    private fun message(albumId: String): InAppMessage =
        eventually("inbox message for $albumId") { messages.allMessages().firstOrNull { it.albumId == albumId } }

    @Test
    fun theClientIdIsKeptAndRegisteredForTheSignedInUser() {
        runBlocking { StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits()) }
        val service = service()

        // A blank id is sent first, and the checks below expect only "cid-42" to be cached and
        // registered.
        service.onReceiveClientId(context, "   ")
        service.onReceiveClientId(context, "cid-42")

        assertEquals("cid-42", service.pushTokenRegistrar.cachedDeviceToken())
        // The server call is asynchronous, so this polls the `push_tokens` table for the row whose
        // token matches.
        val row = eventually("push token on the server") {
            serverTable("push_tokens").values.firstOrNull { it["token"] == "cid-42" }
        }
        assertEquals("android", row["platform"])
    }

    @Test
    fun aClickedNoticeLandsInTheInboxAndOpensItsAlbumAPassThroughOnlyInforms() {
        val service = service()
        service.onNotificationMessageClicked(
            context,
            GTNotificationMessage(
                """{"event_type":"album.photos_added","album_id":"alb_push1","album_title":"海边","count":"3","actor_name":"小明"}""",
            ),
        )
        // The inbox entry is built from the payload: `actor_name` 小明 and `album_title` 海边 give the
        // title "小明 向《海边》添加了照片", and `count` "3" gives the emphasis "3 张".
        val added = message("alb_push1")
        assertEquals("小明 向《海边》添加了照片", added.title)
        assertEquals("3 张", added.emphasis)
        // A clicked `album.photos_added` notice leaves a deep link to its album, with the original
        // inbox not opened.
        assertEquals(PendingAlbumDeepLink("alb_push1", openOriginalInbox = false), deepLinks.pending.value)
        // Clears that link so the next check sees only the next click.
        deepLinks.consume()

        // A new original request opens the album's request sheet.
        service.onNotificationMessageClicked(
            context,
            GTNotificationMessage(
                """{"event_type":"original_request.created","request_id":"req_1","album_id":"alb_push2","album_title":"年夜饭","actor_name":"奶奶","count":"2"}""",
            ),
        )
        message("alb_push2")
        // For `original_request.created`, `openOriginalInbox` is true.
        assertEquals(PendingAlbumDeepLink("alb_push2", openOriginalInbox = true), deepLinks.pending.value)
        deepLinks.consume()

        // A pass-through arrives as raw bytes. It still reaches the inbox, but it sets no deep
        // link, as the `assertNull` below shows.
        service.onReceiveMessageData(
            context,
            GTTransmitMessage(
                """{"event_type":"album.photos_added","album_id":"alb_push3","album_title":"春游","count":"1"}""".toByteArray(),
            ),
        )
        message("alb_push3")
        assertNull(deepLinks.pending.value)
    }

    @Test
    fun aContributorGrantIsUndoneWhenTheSharingEnds() {
        val targets = AlbumContributeTargetStore(context)
        val service = service()

        service.onReceiveMessageData(
            context,
            GTTransmitMessage(
                """{"event_type":"album.contributor_role_granted","album_id":"alb_push4","album_title":"毕业旅行","owner_name":"阿姨"}""".toByteArray(),
            ),
        )
        assertEquals("阿姨 授予你在《毕业旅行》的加片权限", message("alb_push4").title)
        // The grant also adds the album to the contribute-target store. `takeIf` turns the boolean
        // into a nullable value, so `eventually` keeps polling until it is true.
        eventually("contribute target") { true.takeIf { targets.contains("alb_push4") } }

        service.onReceiveMessageData(
            context,
            GTTransmitMessage("""{"event_type":"album.sharing_ended","album_id":"alb_push4","album_title":"毕业旅行"}""".toByteArray()),
        )
        // `takeUnless` reverses the test, so this polls until `album.sharing_ended` has removed
        // the target.
        eventually("contribute target removed") { true.takeUnless { targets.contains("alb_push4") } }
        // No reason given: the private wording.
        eventually("sharing-ended notice") { messages.allMessages().firstOrNull { it.title == "《毕业旅行》已停止共享" } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // The result is dropped here. `serverTable` makes the same call later to get the
            // server instance it reads.
            StandInBackend.serverForApp()
        }

        /** A table of the stand-in server's in-memory store, copied under its lock. */
        @Suppress("UNCHECKED_CAST")
        fun serverTable(name: String): Map<String, MutableMap<String, Any?>> {
            // Reads the private `db` field of `StubServer` and calls its private `table(String)`
            // method.
            val db = StubServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(StandInBackend.serverForApp())
            val table = db.javaClass.getDeclaredMethod("table", String::class.java).apply { isAccessible = true }
            // `LinkedHashMap` copies only the outer map while the lock on `db` is held. The row
            // maps inside are still the server's own mutable maps, so a change to a row reaches
            // the server.
            return synchronized(db) { LinkedHashMap(table.invoke(db, name) as Map<String, MutableMap<String, Any?>>) }
        }
    }
}
