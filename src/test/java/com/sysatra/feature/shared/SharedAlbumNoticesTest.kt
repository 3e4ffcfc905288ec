package com.sysatra.feature.shared

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.model.AlbumContributionDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Share notices: when an armed album fires its notice, and how contributions become messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedAlbumNoticesTest {
    @Test
    fun anArmedAlbumFiresOnceAScreenfulHasSyncedOrTenMinutesPassedWithOne() {
        val seen = 1_000.0
        // Small albums need all their images, larger ones the first twelve.
        assertEquals(AlbumShareGateDecision.FIRE, FamilyShareNotifier.gateDecision(5, 5, seen, seen))
        assertEquals(AlbumShareGateDecision.WAIT, FamilyShareNotifier.gateDecision(30, 11, seen, seen))
        assertEquals(AlbumShareGateDecision.FIRE, FamilyShareNotifier.gateDecision(30, 12, seen, seen))
        // The time fallback needs one synced image and ten minutes.
        assertEquals(AlbumShareGateDecision.FIRE, FamilyShareNotifier.gateDecision(30, 1, seen, seen + 600.0))
        assertEquals(AlbumShareGateDecision.WAIT, FamilyShareNotifier.gateDecision(30, 0, seen, seen + 6_000.0))
        assertEquals(AlbumShareGateDecision.WAIT, FamilyShareNotifier.gateDecision(0, 0, seen, seen + 6_000.0))
        // Visibility alone arms only the family notice; a custom group arms the group notice.
        assertEquals(AlbumShareNotifyArm.FAMILY, AlbumShareNotifyArm.fromVisibility("Family"))
        assertEquals(AlbumShareNotifyArm.BOTH, AlbumShareNotifyArm.from("family", false, hasCustomGroup = true))
        assertEquals(AlbumShareNotifyArm.CUSTOM_GROUP, AlbumShareNotifyArm.from("private", false, hasCustomGroup = true))
    }

    @Test
    fun othersContributionsBecomeOneMessagePerAlbumAndAreToldOnce() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val messages = InAppMessageStore(context)
        val sync = SharedContributionMessageSync(context, messages)
        fun contribution(fp: String, by: String) = AlbumContributionDto(fp, by, "2026-05-01T10:00:00Z")

        sync.syncFromContributions("a1", "Trip", listOf(contribution("f1", "me"), contribution("f2", "ann"), contribution("f3", "bo")), "me")
        val first = messages.allMessages().filter { it.albumId == "a1" }
        assertEquals(1, first.size)
        assertTrue(first.single().title.contains("Trip"))
        assertEquals("2 张", first.single().emphasis)

        // Already told contributions and one's own add nothing; a new one replaces the count.
        sync.syncFromContributions("a1", "Trip", listOf(contribution("f2", "ann"), contribution("f4", "me")), "me")
        assertEquals("2 张", messages.allMessages().single { it.albumId == "a1" }.emphasis)
        sync.syncFromContributions("a1", "Trip", listOf(contribution("f2", "ann"), contribution("f5", "ann")), "me")
        assertEquals("1 张", messages.allMessages().single { it.albumId == "a1" }.emphasis)
        // Without a signed-in user nothing is told.
        sync.syncFromContributions("a2", "Other", listOf(contribution("f9", "ann")), null)
        assertTrue(messages.allMessages().none { it.albumId == "a2" })
    }
}
