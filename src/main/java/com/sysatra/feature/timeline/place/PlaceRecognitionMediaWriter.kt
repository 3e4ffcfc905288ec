/*
 * Sets or removes a timeline photo's GPS coordinates in three places, in this order: the file's
 * EXIF data, the MediaStore latitude and longitude columns, then the local asset database. write
 * and clear both go through edit, which runs on the IO dispatcher. edit touches the database only
 * after the file write reports Written. When coordinates are set rather than cleared, it also
 * queues the photo for geocoding. A SecurityException while editing the file becomes NeedsConsent
 * carrying an IntentSender, so the caller can ask the user for access.
 */
package com.sysatra.feature.timeline.place

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.timeline.GeocodingQueue
import com.sysatra.feature.timeline.TimelinePhoto
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PlaceRecognitionMediaWriter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val geocodingQueue: GeocodingQueue
) {
    suspend fun write(photo: TimelinePhoto, latitude: Double, longitude: Double): PlaceRecognitionFileWrite =
        edit(photo = photo, latitude = latitude, longitude = longitude)

    suspend fun clear(photo: TimelinePhoto): PlaceRecognitionFileWrite =
        edit(photo = photo, latitude = null, longitude = null)

    private suspend fun edit(
        photo: TimelinePhoto,
        latitude: Double?,
        longitude: Double?
    ): PlaceRecognitionFileWrite = withContext(Dispatchers.IO) {
        // Videos and remote share previews return Failed before any file or database change.
        if (photo.isVideo || photo.isRemoteSharePreview) return@withContext PlaceRecognitionFileWrite.Failed
        // A uri string that makes Uri.parse throw yields Failed instead of an exception escaping
        // the coroutine.
        val photoUri = runCatching { Uri.parse(photo.uri) }.getOrNull()
            ?: return@withContext PlaceRecognitionFileWrite.Failed

        val fileWrite = writeExif(photoUri, latitude, longitude)
        // NeedsConsent and Failed are returned as they are, so the database and geocoding queue
        // change only once the file itself holds the new value.
        if (fileWrite !is PlaceRecognitionFileWrite.Written) return@withContext fileWrite

        // Passes nulls through when clearing, so the stored location follows what was just written
        // to the file.
        database.localAssetDao().replaceCapturedLocation(photo.id, latitude, longitude)
        // Only a newly set location is queued for geocoding; clearing queues nothing.
        if (latitude != null && longitude != null) {
            geocodingQueue.enqueueManualRetry(listOf(photo.id))
        }
        PlaceRecognitionFileWrite.Written
    }

    private fun writeExif(uri: Uri, latitude: Double?, longitude: Double?): PlaceRecognitionFileWrite {
        return try {
            // A null descriptor returns Failed at once, skipping the MediaStore update; use closes
            // the descriptor once the EXIF edit block ends.
            context.contentResolver.openFileDescriptor(uri, "rw")?.use { descriptor ->
                val exif = ExifInterface(descriptor.fileDescriptor)
                if (latitude != null && longitude != null) {
                    PlaceRecognitionExifGps.write(exif, latitude, longitude)
                } else {
                    PlaceRecognitionExifGps.clear(exif)
                }
            } ?: return PlaceRecognitionFileWrite.Failed

            // Reached only when the EXIF edit finished without throwing, so the columns never
            // change for a file that could not be edited.
            updateMediaStoreColumns(uri, latitude, longitude)
            PlaceRecognitionFileWrite.Written
        } catch (error: SecurityException) {
            consentSender(uri, error)
                ?.let(PlaceRecognitionFileWrite::NeedsConsent)
                ?: PlaceRecognitionFileWrite.Failed
        } catch (_: Exception) {
            PlaceRecognitionFileWrite.Failed
        }
    }

    private fun updateMediaStoreColumns(uri: Uri, latitude: Double?, longitude: Double?) {
        val values = ContentValues().apply {
            if (latitude != null && longitude != null) {
                put(MediaStore.Images.Media.LATITUDE, latitude)
                put(MediaStore.Images.Media.LONGITUDE, longitude)
            } else {
                putNull(MediaStore.Images.Media.LATITUDE)
                putNull(MediaStore.Images.Media.LONGITUDE)
            }
        }
        // Failures of this update are swallowed, so a successful EXIF edit still reports Written
        // even if these columns keep their old values.
        runCatching { context.contentResolver.update(uri, values, null, null) }
    }

    // Prefers the recoverable exception's own action, then falls back to a MediaStore write request.
    private fun consentSender(uri: Uri, error: SecurityException): IntentSender? =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (error as? RecoverableSecurityException)
                ?.userAction
                ?.actionIntent
                ?.intentSender
        } else {
            null
        }) ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // createWriteRequest may throw on R and later; runCatching turns that into null, which
            // the caller maps to Failed.
            runCatching {
                MediaStore.createWriteRequest(context.contentResolver, listOf(uri)).intentSender
            }.getOrNull()
        } else {
            null
        }
}
