package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import android.net.Uri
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

/** The reverse-geocode queue, fed by the app's library index run, naming photos from the stand-in server's regeo batch. */
@RunWith(RobolectricTestRunner::class)
class GeocodingQueueAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Signed out again for the tests that start MainActivity in this process. */
    @After
    fun signedOut() = runBlocking { StandInBackend(context).tokenStore.clearSession() }

    @Test
    fun aLocatedPhotoIsNamedAfterThePlaceTheServerKnowsNearby() {
        val backend = StandInBackend(context)
        runBlocking {
            backend.signInWithSms(StandInBackend.freshPhoneDigits())
            // The server learns a place (with its province and city, as regeo needs) from a wishlist.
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
        FakeMediaStore.install(FakeMediaStore.image(7, LocalDate.of(2025, 4, 5), "IMG_7.jpg"))
        val jpeg = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        }.toByteArray()
        shadowOf(context.contentResolver)
            .registerInputStreamSupplier(Uri.parse("content://media/external/images/media/7")) { jpeg.inputStream() }
        val db = DatabaseModule.provideDatabase(context)
        try {
            runBlocking {
                db.localAssetDao().upsertAll(
                    listOf(
                        LocalAssetEntity(
                            mediaId = 7, uri = "content://media/external/images/media/7", dateTakenMillis = 7,
                            latitude = 30.2441, longitude = 120.1510,
                        ),
                    ),
                )
            }
            // The index run's cluster flush hands the located photo to the geocoding queue.
            assertEquals(ListenableWorker.Result.success(), runAppWorker(LibraryIndexWorker::class.java))
            repeat(200) {
                val photo = runBlocking { db.localAssetDao().getById(7) }
                if (photo?.placeName != null) {
                    // The regeo answer's address: the name of the place held nearest, within 30 km.
                    assertEquals("西湖", photo.placeName)
                    return
                }
                Thread.sleep(100)
            }
            fail("photo 7 was not named: ${runBlocking { db.localAssetDao().getById(7) }}")
        } finally {
            db.close()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
