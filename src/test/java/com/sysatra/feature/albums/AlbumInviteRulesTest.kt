/*
 * Checks the pure rules of AlbumInviteSharePolicy with plain JUnit and no Android host. The rules
 * cover how an invite token is resolved and grouped for display, when a poster must create a new
 * invite, and how the mini-program code image is decoded. Each assertion feeds literal input and
 * expects an exact result.
 */
package com.sysatra.feature.albums

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the invite poster and share sheet rest on. */
class AlbumInviteRulesTest {
    @Test
    fun theTokenComesFromItsFieldOrElseTheLinksLastSegment() {
        // A non-blank token field wins over the link, even when the link ends in another token.
        // The field's inner space is dropped, so "AB12 CD34" becomes "AB12CD34".
        assertEquals("AB12CD34", AlbumInviteSharePolicy.resolvedInviteToken("AB12 CD34", "https://x/album-invite/ZZZ"))
        // A blank field falls back to the link, which is trimmed before its last path segment is
        // taken.
        assertEquals("ZZ99", AlbumInviteSharePolicy.resolvedInviteToken("   ", " https://x/album-invite/ZZ99 "))
        // A link ending in a slash has an empty last segment, and that gives null rather than an
        // empty token.
        assertNull(AlbumInviteSharePolicy.resolvedInviteToken(null, "https://x/album-invite/"))
        // Formatting strips spaces, then puts a space after the fourth character. "AB1 2C" becomes
        // "AB12C", then "AB12C" with the break after "AB12".
        assertEquals("AB12 CD34", AlbumInviteSharePolicy.formatAlbumToken("AB12CD34"))
        assertEquals("AB12C", AlbumInviteSharePolicy.formatAlbumToken("AB1 2C"))
    }

    @Test
    fun aPosterReusesTheInviteOnlyWithATokenAndACachedCodeOrLink() {
        // Reuse needs a token or a link, plus a cached code or a cached link. Token plus code, or
        // link plus cached link, gives false here.
        assertFalse(AlbumInviteSharePolicy.needsCreateInviteForPoster("T0K3N1", null, "aGk=", null))
        assertFalse(AlbumInviteSharePolicy.needsCreateInviteForPoster(null, "https://x/T0K3N1", null, "https://link"))
        // A blank cached code counts as missing. Cached code and link without any token or link
        // still force a new invite.
        assertTrue(AlbumInviteSharePolicy.needsCreateInviteForPoster("T0K3N1", null, " ", null))
        assertTrue(AlbumInviteSharePolicy.needsCreateInviteForPoster(null, null, "aGk=", "https://link"))
    }

    @Test
    fun theMiniProgramCodeDecodesFromADataUriOrBareBase64AndBadInputGivesNothing() {
        // The data URI prefix is cut off and the embedded newline is ignored, so both forms decode
        // to the same bytes.
        assertArrayEquals("hi".toByteArray(), AlbumInviteSharePolicy.decodeWxacodeBytes("data:image/png;base64,aG\nk="))
        assertArrayEquals("hi".toByteArray(), AlbumInviteSharePolicy.decodeWxacodeBytes("aGk="))
        // Input that is not Base64 gives null, and so does a data URI with nothing after its
        // comma.
        assertNull(AlbumInviteSharePolicy.decodeWxacodeBytes("not base64!"))
        assertNull(AlbumInviteSharePolicy.decodeWxacodeBytes("data:image/png;base64,"))
    }
}
