/*
 * Lists parser cases: family invite codes from custom-scheme and web join links, album, photo and
 * original-request ids from album links, and inputs for which each parser returns null.
 */
package com.sysatra.core.common

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InviteLinkParserTest {
    @Test
    fun joinLinkGivesFamilyCode() {
        assertEquals("AB12CD", InviteLinkParser.familyInviteCode(URI("sysatra://join?from=qr&code=AB12CD")))
        // The path segment ab12cd comes back as AB12CD, so the code is upper-cased.
        assertEquals("AB12CD", InviteLinkParser.familyInviteCode(URI("https://www.sysatra.example/join/ab12cd")))
        // Raw input is trimmed of spaces before it is parsed.
        assertEquals("AB12CD", InviteLinkParser.inviteInput("  sysatra://join?code=AB12CD "))
    }

    @Test
    fun albumPhotoLinkGivesAlbumAndAsset() {
        assertEquals(
            AlbumPhotoDeepLink("album-7", "asset-9"),
            InviteLinkParser.albumPhotoTarget(URI("sysatra://album/album-7/photo/asset-9")),
        )
        assertEquals("album-7", InviteLinkParser.sharedAlbumId(URI("sysatra://album/album-7")))
        // The album id can also come from the `album_id` query parameter, and other parameters are
        // ignored.
        assertEquals("album-8", InviteLinkParser.sharedAlbumId(URI("sysatra://album?x=1&album_id=album-8")))
        assertEquals("req-1", InviteLinkParser.originalRequestId(URI("sysatra://album/a?original_request=req-1")))
    }

    @Test
    fun malformedLinksGiveNothing() {
        assertNull(InviteLinkParser.albumPhotoTarget(URI("sysatra://album/album-7/video/asset-9")))
        // The same album and photo path on an https host gives null.
        assertNull(InviteLinkParser.albumPhotoTarget(URI("https://sysatra.example/album/a/photo/b")))
        assertNull(InviteLinkParser.familyInviteCode(URI("sysatra://join")))
        assertNull(InviteLinkParser.inviteInput("ab-1"))
        // An album-invite path on an unrelated host gives no token.
        assertNull(InviteLinkParser.albumInviteToken(URI("https://example.org/album-invite/tok")))
    }
}
