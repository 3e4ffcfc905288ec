/*
 * Reads GPS coordinates for photos and videos from MediaStore URIs or files. Full capture metadata
 * comes from unredacted original bytes. Library scans read only the image's EXIF header, trying a
 * resolved original file before a file descriptor. Videos parse the ISO 6709 location string from
 * MediaMetadataRetriever. Whether unredacted data is requested depends on a fresh
 * ACCESS_MEDIA_LOCATION check on each call. The companion holds pure parsing helpers that reject
 * out-of-range coordinates and, on header and library paths, the 0,0 point.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.sysatra.feature.common.MediaStoreOriginalUri
import com.sysatra.feature.common.OriginalCaptureMetadata
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 从照片 EXIF 与视频元数据提取 GPS 坐标。
 *
 * **权限说明**：Android 10（API 29）+ 起，照片库敏感坐标默认脱敏。
 * 需在 [android.Manifest.permission.ACCESS_MEDIA_LOCATION] 权限授予后，
 * 才能读取含 GPS 的原图数据。
 */
@Singleton
class PhotoGpsExtractor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val permissionManager: PhotoLibraryPermissionManager,
) {
    /** 读取照片原图中的 GPS。 */
    fun extract(contentUri: Uri): GpsCoordinates? {
        val metadata = extractCapture(contentUri)
        // Unlike extractLibraryGps, this path does not drop a 0,0 result.
        return if (metadata.hasGps) GpsCoordinates(metadata.latitude!!, metadata.longitude!!) else null
    }

    /** 一次读取原图 EXIF 元数据（含 GPS）。 */
    fun extractCapture(contentUri: Uri): OriginalCaptureMetadata =
        runCatching {
            // If the bytes are null, or reading or parsing throws, the result is an empty
            // OriginalCaptureMetadata rather than an exception.
            val bytes = MediaStoreOriginalUri.readUnredactedBytes(
                context.contentResolver,
                contentUri,
                hasMediaLocationAccess(),
            )
            bytes?.let { OriginalCaptureMetadata.fromImageBytes(it) } ?: OriginalCaptureMetadata()
        }.getOrDefault(OriginalCaptureMetadata())

    /** 从视频元数据提取 GPS（MediaMetadataRetriever 方案） */
    fun extractVideo(contentUri: Uri): GpsCoordinates? = extractFromRetriever(contentUri)

    /** 从照片文件头读取 GPS（不读像素）。 */
    fun extractHeaderGps(imageFile: File): GpsCoordinates? =
        try {
            // Any exception raised while the EXIF header is opened or parsed gives null.
            withoutNullIsland(gpsFromAndroidxExif(ExifInterface(imageFile)))
        } catch (_: Exception) {
            null
        }

    /** 照片库扫描：图片只读 EXIF 头；视频沿用较完整的元数据读取路径。 */
    fun extractLibraryGps(
        contentUri: Uri,
        isVideo: Boolean,
    ): GpsCoordinates? =
        if (isVideo || MediaStoreOriginalUri.isVideoContentUri(contentUri)) {
            // The 0,0 point is filtered here because parseIso6709Location checks only the
            // coordinate ranges.
            extractVideo(contentUri)?.let(::withoutNullIsland)
        } else {
            extractImageHeaderGps(contentUri)
        }

    private fun extractImageHeaderGps(contentUri: Uri): GpsCoordinates? {
        val resolver = context.contentResolver
        val originalFile = MediaStoreOriginalUri.originalImageFile(resolver, contentUri)
        if (originalFile != null) {
            extractHeaderGps(originalFile)?.let { return it }
            // A readable file with no usable GPS ends the search. If the file can't be read, or
            // none was resolved, the lookup falls back to a file descriptor on the MediaStore URI.
            if (originalFile.canRead()) return null // 已找到实体文件但未读到有效 GPS，不再回退。
        }

        val readUri = uriForExifRead(contentUri)
        // A null descriptor or any exception while opening or parsing gives null.
        return runCatching {
            resolver.openFileDescriptor(readUri, "r")?.use { descriptor ->
                val androidxExif = ExifInterface(descriptor.fileDescriptor)
                withoutNullIsland(gpsFromAndroidxExif(androidxExif))
            }
        }.getOrNull()
    }

    /** 使用 androidx ExifInterface 读取 */
    private fun gpsFromAndroidxExif(exif: ExifInterface): GpsCoordinates? {
        val latLong = exif.latLong ?: return null
        // A latLong array shorter than two values is treated as having no GPS.
        if (latLong.size < 2) return null
        return headerGpsOrNull(latLong[0], latLong[1])
    }

    private fun withoutNullIsland(coords: GpsCoordinates?): GpsCoordinates? =
        coords?.let { headerGpsOrNull(it.latitude, it.longitude) }

    /** MediaMetadataRetriever 提取 */
    private fun extractFromRetriever(uri: Uri): GpsCoordinates? {
        val retriever = MediaMetadataRetriever()
        return try {
            val readUri = uriForExifRead(uri)
            // The retriever reads through the same unredacted-or-plain URI choice as EXIF reads.
            retriever.setDataSource(context, readUri)
            // extractMetadata gives null when the video has no location, which the parser turns
            // into null.
            parseIso6709Location(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION))
        } catch (_: Exception) {
            null
        } finally {
            // Release runs in finally and is wrapped in runCatching, so a failing release can't
            // replace the result or the null.
            runCatching { retriever.release() }
        }
    }

    private fun uriForExifRead(uri: Uri): Uri =
        MediaStoreOriginalUri.forUnredactedMetadata(uri, hasMediaLocationAccess())

    /** 检查 ACCESS_MEDIA_LOCATION 权限（Android 10+） */
    private fun hasMediaLocationAccess(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            permissionManager.mediaLocationPermission(),
        ) == PackageManager.PERMISSION_GRANTED

    companion object {
        /** ISO 6709 格式正则：+39.9042+116.4074 或 +39.9042-116.4074 */
        private val iso6709 = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""")

        /**
         * 使用平台 android.media.ExifInterface 读取 GPS。
         */
        internal fun parseExifGps(exif: android.media.ExifInterface): GpsCoordinates? {
            val latLong = FloatArray(2)
            // getLatLong fills the array and returns false when the EXIF has no GPS tags.
            val hasLatLong = exif.getLatLong(latLong)
            return if (hasLatLong) {
                coordinatesFromLatLongArray(latLong)
            } else {
                null
            }
        }

        /** 从 FloatArray[2] 构造 GpsCoordinates。 */
        internal fun coordinatesFromLatLongArray(latLong: FloatArray): GpsCoordinates? {
            if (latLong.size < 2) return null
            val lat = latLong[0].toDouble()
            val lng = latLong[1].toDouble()
            // Range-checked only; 0,0 is accepted here.
            return if (isValidCoordinate(lat, lng)) GpsCoordinates(lat, lng) else null
        }

        /** 解析 ISO 6709 格式的位置字符串 */
        internal fun parseIso6709Location(raw: String?): GpsCoordinates? {
            if (raw.isNullOrBlank()) return null
            val match = iso6709.find(raw.trim()) ?: return null
            val lat = match.groupValues[1].toDoubleOrNull() ?: return null
            val lng = match.groupValues[2].toDoubleOrNull() ?: return null
            return if (isValidCoordinate(lat, lng)) GpsCoordinates(lat, lng) else null
        }

        /**
         * 照片库/EXIF 头写入前过滤：无 GPS 常返回 0,0（航海 Null Island），不当作有效坐标。
         */
        internal fun headerGpsOrNull(latitude: Double, longitude: Double): GpsCoordinates? {
            // Only an exact 0,0 pair is rejected; (0.0, 5.0) passes if it is in range.
            if (latitude == 0.0 && longitude == 0.0) return null
            if (!isValidCoordinate(latitude, longitude)) return null
            return GpsCoordinates(latitude, longitude)
        }

        /**
         * Bounds are inclusive, and NaN fails both range checks.
         */
        internal fun isValidCoordinate(latitude: Double, longitude: Double): Boolean =
            latitude in -90.0..90.0 && longitude in -180.0..180.0
    }
}
