/*
 * Feeds intents into PendingAlbumDeepLinkStore and checks the two slots it fills. Album links
 * become one pending album, read once through consume. Invite links fill a separate code slot,
 * read once through consumeInviteCode. Other schemes or hosts, a join link without a code and a
 * non-VIEW intent leave both slots null.
 */
package com.sysatra.app.navigation

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PendingAlbumDeepLinkStoreTest {
    private val store = PendingAlbumDeepLinkStore()

    /**
     * Wraps the link in an ACTION_VIEW intent, the form in which an opened link arrives.
     */
    private fun open(link: String) = store.offerFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    @Test
    fun albumLinkOpensThatAlbumOnce() {
        open("sysatra://album/album-7")

        assertEquals(PendingAlbumDeepLink("album-7"), store.pending.value)
        assertEquals(PendingAlbumDeepLink("album-7"), store.consume())
        // consume empties the slot, so a second call returns null.
        assertNull(store.consume())
        assertNull(store.pendingInviteCode.value)
    }

    @Test
    fun photoLinkOpensItsAlbumAndAnOriginalRequestOpensTheInbox() {
        // The photo segment is dropped; only the album id is kept.
        open("sysatra://album/album-7/photo/asset-9")
        assertEquals(PendingAlbumDeepLink("album-7"), store.consume())

        open("sysatra://album?album_id=album-8&original_request=req-1")
        // An original_request query parameter sets openOriginalInbox on the album taken from
        // album_id.
        assertEquals(PendingAlbumDeepLink("album-8", openOriginalInbox = true), store.consume())
    }

    @Test
    fun inviteLinksGiveTheJoinSheetItsCode() {
        open("sysatra://join?code=AB12CD")
        assertNull(store.pending.value)
        assertEquals("AB12CD", store.consumeInviteCode())
        assertNull(store.consumeInviteCode())

        open("https://www.sysatra.example/album-invite/tok123")
        // The token from the web invite path comes back upper-cased: tok123 becomes TOK123.
        assertEquals("TOK123", store.consumeInviteCode())
    }

    @Test
    fun otherIntentsLeaveNothingPending() {
        store.offerFromIntent(Intent(Intent.ACTION_MAIN))
        // The same path shape on another host is ignored.
        open("https://example.org/album/album-7")
        open("sysatra://join")

        assertNull(store.pending.value)
        assertNull(store.pendingInviteCode.value)
    }
}
