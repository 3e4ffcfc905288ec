package com.sysatra.feature.timeline

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.CaptureDateResolver
import com.sysatra.feature.common.MediaStoreAlbumExporter
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@HiltViewModel
class PhotoCaptureDateViewModel @Inject constructor(
    private val metadataLoader: PhotoAssetMetadataLoader,
    private val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
    database: SysaTraDatabase
) : ViewModel() {
    private val assetDao = database.localAssetDao()

    // Resolves the photo's capture date, preferring the date read from the file
    // only when CaptureDateResolver finds it diverged from the stored one.
    suspend fun resolve(photo: TimelinePhoto): Long {
        val exifMillis = runCatching { metadataLoader.loadDetails(photo.uri) }.getOrNull()?.dateTakenMillis
        // A non-positive result from the resolver falls back to the stored date.
        val resolved = CaptureDateResolver.preferExifIfDiverged(photo.dateTakenMillis, exifMillis)
            .takeIf { it > 0 }
            ?: photo.dateTakenMillis

        // Persist a corrected date to the local database and to MediaStore.
        if (resolved > 0 && resolved != photo.dateTakenMillis) {
            // Each store is updated in its own runCatching, so a database failure doesn't skip the
            // MediaStore update. Either failure is ignored and the resolved date is still
            // returned.
            withContext(Dispatchers.IO) {
                runCatching { assetDao.updateDateTakenMillis(photo.id, resolved) }
                runCatching { mediaStoreAlbumExporter.updateDateTakenMillis(photo.id, resolved, photo.isVideo) }
            }
        }
        return resolved
    }
}
