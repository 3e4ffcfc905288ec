/*
 * Re-runs face detection for one photo on demand, on the IO dispatcher: it reads the image bytes
 * through the content resolver, decodes a bitmap capped at 2048, forces a large indexing pass and
 * stores the face count with version 7 on the asset. It returns the count, or null when reading,
 * decoding or indexing gives nothing.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.net.Uri

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.feature.timeline.FaceRescanGateway
import com.sysatra.feature.timeline.classifier.ClassificationBitmapLoader

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class FaceRescanGatewayImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val photoFaceIndexer: PhotoFaceIndexer,
) : FaceRescanGateway {

    override suspend fun rescanPhoto(mediaId: Long, uri: String): Int? = withContext(Dispatchers.IO) {
        val bytes = try {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        } ?: return@withContext null
        val bitmap = ClassificationBitmapLoader.decodeForFace(bytes, 2048) ?: return@withContext null
        try {
            val asset = database.localAssetDao().getById(mediaId)
            // The bytes are kept so the indexer can ask for a 4096 decode only if it needs one.
            val count = photoFaceIndexer.indexPhoto(
                mediaId = mediaId,
                bitmap = bitmap,
                asset = asset,
                highResolutionBitmapProvider = {
                    ClassificationBitmapLoader.decodeForFace(bytes, 4096)
                },
                force = true,
                largeScan = true,
            ) ?: return@withContext null
            // An unknown mediaId still gets indexed and its count returned, but nothing is stored.
            if (asset != null) {
                database.localAssetDao().upsertAll(
                    listOf(asset.copy(faceCount = count, faceIndexVersion = 7).withGeohash7Cluster()),
                )
            }
            count
        } finally {
            // Runs on every exit after decoding, including the early null return when indexing
            // gives no count.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }
}
