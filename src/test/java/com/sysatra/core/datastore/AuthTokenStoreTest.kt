/*
 * Writes a session and a family through one `AuthTokenStore`, checks that a refresh bound to the
 * session applies only once, then reads everything back through a second instance. It clears the
 * session through the second instance and checks through the first.
 */
package com.sysatra.core.datastore

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.FamilySummary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: the store needs only a Context, not the app's start-up.
@Config(application = Application::class)
class AuthTokenStoreTest {
    @Test
    fun sessionAndFamilyReadBackAfterWriteAndClear() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val writer = AuthTokenStore(context)
        writer.saveSession("access-1", "refresh-1", "user-1", null)
        writer.saveFamily(FamilySummary(id = "fam-1", name = "Home", inviteCode = "AB12CD", memberCount = 3))
        // A refresh applies only to the session it was started from.
        val bound = writer.boundSession()!!
        // The first update matches the captured session and succeeds. The second update fails
        // because the tokens changed after `bound` was taken.
        assertTrue(writer.updateBoundTokens(bound, "access-2", "refresh-2"))
        assertFalse(writer.updateBoundTokens(bound, "access-3", "refresh-3"))

        // A second instance reads what the first one wrote to the DataStore.
        val reader = AuthTokenStore(context)
        // A new instance peeks null until `getAccessToken` has loaded the token, and after that
        // the peek returns access-2.
        assertNull(reader.peekAccessToken())
        // Shows the value written by the bound refresh, not the original access-1.
        assertEquals("access-2", reader.getAccessToken())
        assertEquals("access-2", reader.peekAccessToken())
        assertEquals("refresh-2", reader.getRefreshToken())
        assertEquals("user-1", reader.getUserId())
        assertNull(reader.getDisplayName())
        assertTrue(reader.isLoggedInFlow.first())
        val family = reader.getFamily()!!
        assertEquals("fam-1", family.id)
        assertEquals("AB12CD", family.inviteCode)
        assertEquals(3, family.memberCount)

        reader.clearSession()
        // Clearing through `reader` is seen through `writer`, since both read the same DataStore.
        assertNull(writer.getAccessToken())
        assertFalse(writer.isLoggedInFlow.first())
    }
}
