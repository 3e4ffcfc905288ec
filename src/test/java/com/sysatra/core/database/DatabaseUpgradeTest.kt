package com.sysatra.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's database file (DatabaseModule) opened by an app update from an older version. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseUpgradeTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun anUpdateFromVersion45KeepsTheLibraryAndAddsTheNewTables() = runBlocking {
        DatabaseModule.provideDatabase(context).apply {
            localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 7, uri = "content://7", dateTakenMillis = 7_000, pHash = "ab")))
            close()
        }
        // Turn the file back into what version 45 left: without the tables and column 46 and 47 add.
        SQLiteDatabase.openDatabase(context.getDatabasePath("sysatra.db").path, null, SQLiteDatabase.OPEN_READWRITE).apply {
            execSQL("DROP TABLE person_sface_references")
            execSQL("DROP TABLE geocoding_clusters")
            execSQL("ALTER TABLE local_asset_records DROP COLUMN place_cluster_id")
            version = 45
            close()
        }

        // Opening runs 45→46→47; Room rejects the file if the tables they build differ from the entities.
        val db = DatabaseModule.provideDatabase(context)
        val asset = db.localAssetDao().getById(7)!!
        assertEquals("ab", asset.pHash)
        assertNull(asset.placeClusterId)
        db.geocodingClusterDao().upsert(GeocodingClusterEntity(id = "u09", centerLatitude = 48.8, centerLongitude = 2.3, geocodingState = "pending"))
        assertEquals("{}", db.geocodingClusterDao().get("u09")!!.namesJson)
        // One embedding per cluster and photo: a second one replaces the first.
        db.personSFaceReferenceDao().upsertAll(listOf(PersonSFaceReferenceEntity("c1", 7, byteArrayOf(1))))
        db.personSFaceReferenceDao().upsertAll(listOf(PersonSFaceReferenceEntity("c1", 7, byteArrayOf(2))))
        assertEquals(listOf(2.toByte()), db.personSFaceReferenceDao().getAll().single().embedding.toList())
        db.close()
    }
}
