package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.work.ListenableWorker
import com.sysatra.app.indexing.LibraryIndexWorker
import com.sysatra.app.people.runAppWorker
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.WishlistPlacePointWrite
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.feature.auth.StandInBackend
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * [photos] (FakeMediaStore rows, each read as [jpeg] gives it) taken by the West Lake, which the stand-in server
 * knows from a new account's wishlist (with its province and city, as regeo needs), run through the app's
 * index run, whose cluster flush hands them to the geocoding queue; gives them once all are named.
 */
fun locatedPhotosNamedByTheIndexRun(photos: List<Map<String, Any>>, jpeg: (Long) -> ByteArray): List<LocalAssetEntity> {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val backend = StandInBackend(context)
    backend.signIn()
    runBlocking {
        val list = backend.repository.createWishlist(WishlistWriteRequest(name = "杭州", category = "spot"))
        backend.repository.addWishlistPlace(
            list.id,
            WishlistPlaceWriteRequest(
                sourceKey = "amap:xihu", displayName = "西湖", province = "浙江省", city = "杭州市",
                points = listOf(WishlistPlacePointWrite(lat = 30.2431, lng = 120.1500)),
            ),
        )
    }
    shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    FakeMediaStore.install(*photos.toTypedArray())
    val ids = photos.map { it.getValue(MediaStore.MediaColumns._ID) as Long }
    for (id in ids) {
        val bytes = jpeg(id)
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/$id")) { bytes.inputStream() }
    }
    val db = DatabaseModule.provideDatabase(context)
    try {
        runBlocking {
            db.localAssetDao().upsertAll(
                photos.map { row ->
                    val id = row.getValue(MediaStore.MediaColumns._ID) as Long
                    LocalAssetEntity(
                        mediaId = id, uri = "content://media/external/images/media/$id",
                        dateTakenMillis = row.getValue(MediaStore.MediaColumns.DATE_TAKEN) as Long,
                        latitude = 30.2441, longitude = 120.1510,
                    )
                },
            )
        }
        assertEquals(ListenableWorker.Result.success(), runAppWorker(LibraryIndexWorker::class.java))
        repeat(200) {
            val rows = runBlocking { ids.map { db.localAssetDao().getById(it)!! } }
            if (rows.all { it.placeName != null }) return rows
            Thread.sleep(100)
        }
        fail("photos were not named: ${runBlocking { ids.map { db.localAssetDao().getById(it) } }}")
        throw AssertionError()
    } finally {
        db.close()
    }
}

/** The reverse-geocode queue, fed by the app's library index run, naming photos from the stand-in server's regeo batch. */
@RunWith(RobolectricTestRunner::class)
class GeocodingQueueAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Signed out again for the tests that start MainActivity in this process. */
    @After
    fun signedOut() = runBlocking { StandInBackend(context).tokenStore.clearSession() }

    @Test
    fun aLocatedPhotoIsNamedAfterThePlaceTheServerKnowsNearby() {
        val jpeg = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        }.toByteArray()
        val photo = locatedPhotosNamedByTheIndexRun(listOf(FakeMediaStore.image(7, LocalDate.of(2025, 4, 5), "IMG_7.jpg"))) { jpeg }.single()
        // The regeo answer's address: the name of the place held nearest, within 30 km.
        assertEquals("西湖", photo.placeName)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
