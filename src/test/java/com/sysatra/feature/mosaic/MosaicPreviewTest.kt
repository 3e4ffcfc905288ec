/*
 * Runs MosaicPreviewViewModel end to end over an in-memory Room SysaTraDatabase.
 * MosaicComposeService and MosaicPhotoLoader read the color features stored there, and
 * MediaStoreAlbumExporter saves into an InTestGallery. The library helper seeds asset rows with
 * their color-feature blobs and returns their ids as strings. Each test binds a presentation built
 * from those ids and polls uiState until loading reaches READY, then checks the composition. The
 * save test writes once, checks the gallery row and its JPEG, then makes the gallery refuse a
 * second save.
 */
package com.sysatra.feature.mosaic

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import androidx.room.Room
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.InTestGallery
import com.sysatra.feature.common.MediaStoreAlbumBrowser
import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.mosaic.domain.MosaicAlbumComposePolicy
import com.sysatra.feature.mosaic.domain.MosaicColorFeature
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.mosaic.domain.MosaicSingleMode
import com.sysatra.feature.mosaic.domain.MosaicTemplate
import com.sysatra.feature.mosaic.services.MosaicComposeService
import com.sysatra.feature.mosaic.services.MosaicPhotoLoader
import com.sysatra.feature.mosaic.ui.MosaicLoadState
import com.sysatra.feature.mosaic.ui.MosaicPreviewViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The mosaic of an album, through the preview's view model and the app's compose service over the
 * library database, and saved to the gallery ([InTestGallery]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MosaicPreviewTest {
    /**
     * The Robolectric application, shared by the database, service and view model below.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test gets its own empty database;
     * main-thread queries are allowed so the DAO can be called from the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java).allowMainThreadQueries().build()
    private val service = MosaicComposeService(context, database, MosaicPhotoLoader(context, database))
    /**
     * The exporter is how saveToPhotos reaches the gallery.
     */
    private val model = MosaicPreviewViewModel(context, service, MediaStoreAlbumExporter(context, MediaStoreAlbumBrowser(context)))

    /**
     * Closes this test's database after each test.
     */
    @After
    fun close() = database.close()

    /** [count] library photos of solid grays whose color features the indexer already stored. */
    private fun library(count: Int): Set<String> = runBlocking {
        // Rows get media ids 1..count, matching content URIs and dateTakenMillis of id × 1000.
        val dao = database.localAssetDao()
        dao.upsertAll((1..count).map { LocalAssetEntity(mediaId = it.toLong(), uri = "content://media/external/images/media/$it", dateTakenMillis = it * 1000L) })
        for (id in 1..count) {
            // The gray rises with the id: id 1 gives 44 and id 45 gives 220.
            val v = (40 + id * 4).toByte()
            val rgba = ByteArray(4 * 16) { k -> if (k % 4 == 3) -1 else v }
            // Stores the encoded feature per row; a null from make or encodeBlob throws here and
            // stops the setup.
            dao.updateColorFeatureBlob(id.toLong(), MosaicColorFeature.make(rgba, 16)!!.encodeBlob()!!)
        }
        (1..count).map { "$it" }.toSet()
    }

    /**
     * Polls for up to 20 s, draining the main looper each round so the view model's posted updates
     * land.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun anAlbumBecomesAHeartMosaicOfItsPhotos() {
        // The album policy turns 45 album ids into the presentation's representative ids, scope
        // and elevated-reuse flag.
        val payload = MosaicAlbumComposePolicy.make(albumLocalIds = library(45))!!

        model.bind(MosaicComposePresentation(payload.representativeAssetIds, payload.libraryScopeAssetIds, payload.allowsElevatedReuse))
        awaitUntil { model.uiState.value.loadState == MosaicLoadState.READY }

        val state = model.uiState.value
        val composition = state.composition!!
        // The preview starts on the heart, and an album may reuse its photos to fill it.
        assertEquals(MosaicSingleMode.FULL_MOSAIC, composition.mode)
        assertEquals(MosaicTemplate.HEART, composition.template)
        // Each grid position holds one cell.
        assertEquals(composition.cells.size, composition.cells.map { it.column to it.row }.toSet().size)
        // More than one distinct photo appears in the heart.
        assertTrue(composition.cells.map { it.photoIdentifier }.toSet().size > 1)
        // Without thumbnails on disk each cell is drawn as a block of its photo's color.
        assertEquals(1080, state.previewBitmap!!.width)
    }

    @Test
    fun tooSmallAnAlbumShowsTheGuide() {
        // Eight photos, with no representatives and a sorted scope.
        val ids = library(8)
        model.bind(MosaicComposePresentation(emptyList(), ids.sorted()))
        awaitUntil { model.uiState.value.loadState == MosaicLoadState.READY }

        assertEquals(MosaicSingleMode.GUIDE, model.uiState.value.composition!!.mode)
        // The guide comes with no preview bitmap.
        assertNull(model.uiState.value.previewBitmap)
    }

    @Test
    fun aSavedMosaicLandsInTheMosaicFolderAndARefusedOneSaysSo() {
        // Installed before binding, so the saved image goes into this gallery.
        val gallery = InTestGallery.install()
        val payload = MosaicAlbumComposePolicy.make(albumLocalIds = library(45))!!
        model.bind(MosaicComposePresentation(payload.representativeAssetIds, payload.libraryScopeAssetIds, payload.allowsElevatedReuse))
        awaitUntil { model.uiState.value.loadState == MosaicLoadState.READY }

        model.saveToPhotos()
        // A message id shows the save has finished, whether it succeeded or failed.
        awaitUntil { model.uiState.value.messageResId != null }

        assertEquals(R.string.mosaic_saved, model.uiState.value.messageResId)
        val row = gallery.rows.single()
        // The image goes into a folder path ending in "Mosaic/".
        assertTrue(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).endsWith("Mosaic/"))
        // The finished row is no longer pending.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The gallery's one file has to decode as an image.
        val jpeg = gallery.files.single().toByteArray()
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))

        // Further writes are refused.
        gallery.refuse = true
        model.saveToPhotos()
        // Waits for the failure id itself, since a plain non-null check could pass on the first
        // save's mosaic_saved message.
        awaitUntil { !model.uiState.value.isSaving && model.uiState.value.messageResId == R.string.mosaic_save_failed }
        // The refused save added no row.
        assertEquals(1, gallery.rows.size)
    }
}
