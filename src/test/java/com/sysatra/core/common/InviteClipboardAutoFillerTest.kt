package com.sysatra.core.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The join sheet's clipboard reads: on opening, then on each return to the foreground. */
class InviteClipboardAutoFillerTest {
    @Test
    fun copiedInviteFillsTheEmptyFieldOncePerCopy() {
        val filler = InviteClipboardAutoFiller()

        assertEquals("AB12CD", filler.read("", "sysatra://join?code=AB12CD", changeCount = 100))

        assertFalse(filler.shouldReread(100))
        assertTrue(filler.shouldReread(101))
        assertFalse(filler.shouldReread(101))
    }

    @Test
    fun typedCodeIsNeverOverwrittenAndTheCopyStaysUnread() {
        val filler = InviteClipboardAutoFiller()

        assertNull(filler.read("XY", "sysatra://join?code=AB12CD", changeCount = 7))
        // Once the field is empty again, the same copy is still offered.
        assertTrue(filler.shouldReread(7))
        assertNull(filler.read("", null, changeCount = 8))
    }
}
