package com.sysatra.feature.socialpublish

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.room.Room
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.NetworkModule
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.stubs.server.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.function.Supplier
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf

/**
 * The social-publish clients pointed at the stand-in backend through their base-URL settings, a
 * signed-in account there, and an in-memory database.
 */
class SocialStandIn(context: Context) {
    val server: StubServer = Server.instance.also { server ->
        // Set again for each stand-in: a test class in another Robolectric sandbox runs its own
        // server, and the clients read their base URL when built.
        for (name in listOf("caption", "article", "persona", "places")) {
            System.setProperty("sysatra.$name.baseUrl", server.baseUrl())
        }
    }
    val tokenStore = AuthTokenStore(context)
    val okHttp = NetworkModule.provideOkHttpClient(tokenStore, context)
    val repository = SysaTraRepository(
        NetworkModule.provideApi(NetworkModule.provideRetrofit(okHttp).newBuilder().baseUrl(server.baseUrl()).build()),
        tokenStore,
        AuthSessionEventStore(context),
        BlobUploadClient(okHttp),
    )
    val database: SysaTraDatabase =
        Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java).allowMainThreadQueries().build()

    /** Signs a new account in through the SMS endpoints and returns its access token. */
    suspend fun signInFreshAccount(): String {
        val phone = (next++).toString()
        repository.sendSmsCode(phone)
        repository.verifySmsCode(phone, server.lastSmsCode(phone))
        return tokenStore.getAccessToken()!!
    }

    private object Server {
        val instance: StubServer = StubServer.start(0)
    }

    companion object {
        private var next = 13_900_000_000L
    }
}

/**
 * A library photo: its row in [database], and a small JPEG of one colour served at [uri] (the
 * stored uri). Needs native graphics for a real JPEG.
 */
suspend fun addLibraryPhoto(context: Context, database: SysaTraDatabase, mediaId: Long, uri: Uri, takenAt: Long = 1L) {
    // A colour of its own, so that no earlier test has had this photo's content analysed.
    val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Random.nextInt() or 0xFF000000.toInt()) }
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    shadowOf(context.contentResolver).registerInputStreamSupplier(uri, Supplier { ByteArrayInputStream(jpeg) })
    database.localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = mediaId, uri = uri.toString(), dateTakenMillis = takenAt)))
}
