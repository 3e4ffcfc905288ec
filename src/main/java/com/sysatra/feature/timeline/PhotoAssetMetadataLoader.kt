/*
 * Gathers file size, camera model, capture parameters and capture date for one photo URI, working
 * on the IO dispatcher. The original bytes come from MediaStoreOriginalUri, which is told whether
 * media location access is granted, and the same bytes feed both OriginalCaptureMetadata and
 * ExifInterface. The companion helpers turn an ExifInterface into display strings and can be used
 * on their own.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.sysatra.feature.common.MediaStoreOriginalUri
import com.sysatra.feature.common.OriginalCaptureMetadata
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PhotoAssetMetadataLoader @Inject constructor(
    @ApplicationContext context: Context,
    private val permissionManager: PhotoLibraryPermissionManager
) {
    private val contentResolver = context.contentResolver

    /**
     * Any exception inside the runCatching block returns an empty PhotoAssetDetails() instead of
     * propagating.
     */
    suspend fun loadDetails(uri: String): PhotoAssetDetails = withContext(Dispatchers.IO) {
        val parsed = Uri.parse(uri)
        runCatching {
            val bytes = MediaStoreOriginalUri.readUnredactedBytes(
                resolver = contentResolver,
                uri = parsed,
                hasMediaLocationAccess = permissionManager.hasMediaLocationAccess()
            )
            // The byte count is used when positive; otherwise the asset descriptor length is used,
            // and a zero or missing length becomes null. For example, a zero-length byte array
            // with a 2048-byte descriptor gives 2048.
            val size = bytes?.size?.toLong()?.takeIf { length -> length > 0L }
                ?: contentResolver.openAssetFileDescriptor(parsed, "r")
                    ?.use { descriptor -> descriptor.length.takeIf { length -> length > 0L } }
            val captureMetadata = bytes?.let(OriginalCaptureMetadata::fromImageBytes)
            val exifFields = bytes?.let { originalBytes ->
                val exifIfdBytes = OriginalCaptureMetadata.jpegWithLeadingExifApp1(originalBytes) ?: originalBytes
                val exif = ExifInterface(ByteArrayInputStream(exifIfdBytes))
                ExifFields(cameraModel(exif), captureParameters(exif))
            }
            PhotoAssetDetails(
                fileSizeBytes = size,
                cameraModel = exifFields?.cameraModel,
                captureParameters = exifFields?.captureParameters,
                dateTakenMillis = captureMetadata?.dateTakenMillis
            )
        }.getOrDefault(PhotoAssetDetails())
    }

    companion object {
        /**
         * A model that is whitespace-only, such as "  ", trims to blank, so the lens model is used
         * instead; an empty lens model gives null.
         */
        fun cameraModel(exif: ExifInterface): String? =
            exif.getAttribute(ExifInterface.TAG_MODEL)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: exif.getAttribute(ExifInterface.TAG_LENS_MODEL)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

        /**
         * Sentinel defaults (NaN, -1) turn missing tags into null, and zero or negative values are
         * dropped too, so an ISO of 0 is omitted.
         */
        fun captureParameters(exif: ExifInterface): String? =
            PhotoViewerMetadataFormatter.formatCaptureParameters(
                focalLengthMm = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN)
                    .takeIf(Double::isFinite)?.takeIf { it > 0.0 },
                fNumber = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, Double.NaN)
                    .takeIf(Double::isFinite)?.takeIf { it > 0.0 },
                exposureTimeSec = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, Double.NaN)
                    .takeIf(Double::isFinite)?.takeIf { it > 0.0 },
                iso = exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, -1).takeIf { it > 0 }
            )
    }

    /**
     * Lets the bytes?.let block return both EXIF strings at once, or null together when there are
     * no bytes.
     */
    private data class ExifFields(val cameraModel: String?, val captureParameters: String?)
}
