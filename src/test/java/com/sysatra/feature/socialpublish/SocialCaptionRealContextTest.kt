/*
 * Seeds the user's identity store and an in-memory Room database with two face clusters on one
 * photo, then runs the caption-context builder over that photo and checks what comes back. The
 * user's id and display name are stored under the family key "fam-1", which the enrichment passes
 * again at build time. Because the profile allows names to be disclosed, the result can list other
 * people by name. The test checks that the user's own cluster shows up only as the self-presence
 * flag and its hint, never as a name.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.service.SocialCaptionRealContextBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The people of the selected photos in the caption context: the user, and the others by name. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocialCaptionRealContextTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fresh in-memory database for each test instance. allowMainThreadQueries lets DAO calls
     * made directly on the Robolectric test thread pass Room's main-thread check.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java).allowMainThreadQueries().build()

    /**
     * Closes the database after each test so no connection outlives its instance.
     */
    @After
    fun close() = database.close()

    @Test
    fun theUsersOwnNamedFaceMarksSelfAndOnlyOthersAreNamed() = runBlocking {
        val me = MePersonStore(context)
        // The user is cluster "c-me" in family "fam-1". The enrichment passed to build below names
        // the same family.
        me.setMePersonId("c-me", "fam-1")
        me.setMeDisplayName("小林", "fam-1")
        // The user's own cluster also has a display name, so the builder must leave it out of
        // namedPeople by its id, not because it has no name.
        database.personClusterDao().upsert(PersonClusterEntity(clusterId = "c-me", displayName = "小林"))
        database.personClusterDao().upsert(PersonClusterEntity(clusterId = "c-mom", displayName = "妈妈"))
        // Both faces sit on media 7, the one photo in the selection, so both clusters count as
        // present in it.
        database.photoFaceDao().upsertAll(listOf(PhotoFaceEntity(mediaId = 7, clusterId = "c-me"), PhotoFaceEntity(mediaId = 7, clusterId = "c-mom")))
        // The record map below links ref "7" to this row, and its mediaId of 7 is what joins it to
        // the faces above.
        val photo = LocalAssetEntity(mediaId = 7, uri = "content://media/external/images/media/7", dateTakenMillis = 1L)

        // A single ref with a single digest, so the result has exactly one digest and single()
        // below does not throw.
        val built = SocialCaptionRealContextBuilder(database, me).build(
            orderedRefs = listOf("7"),
            baseDigests = listOf(ImageTextDigest("人物", "海边", 2, "暖", "4:3", 0.8)),
            recordsByRef = mapOf("7" to photo),
            enrichment = SocialCaptionRealContextBuilder.Enrichment("fam-1", PublishContextProfile(disclosesPeopleNames = true)),
        )

        // Set because the "c-me" face is on photo 7.
        assertTrue(built.selfPresentInSelection)
        // Only the other cluster is named: "小林" is dropped although it is stored as a display
        // name.
        assertEquals(listOf("妈妈"), built.digests.single().namedPeople)
        // The self-presence produces exactly one hint, and the other person adds none.
        assertEquals(listOf("选中照片里包含本人出镜"), built.hints)
    }
}
