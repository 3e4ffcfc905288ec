/*
 * Reads EXIF tags from the image behind a content Uri and reduces them to three flags.
 * readSignature opens and parses the stream once. It passes focal length and f-number to
 * matchesCreativeCapture and the parsed tags to the two private checks. Any thrown error, or a
 * stream that cannot be opened, yields the all-false empty signature.
 */
package com.sysatra.feature.timeline.classifier

import android.content.ContentResolver
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

object PhotoExifReader {
    data class MetadataSignature(
        val isCreativeCapture: Boolean = false,
        val hasCameraSignature: Boolean = false,
        val nonAppleSoftware: Boolean = false,
    ) {
        companion object {
            val empty = MetadataSignature()
        }
    }

    fun readSignature(
        contentResolver: ContentResolver,
        uri: Uri,
    ): MetadataSignature = runCatching {
        // A null stream from openInputStream falls back to empty, and use closes the stream once
        // parsing is done.
        contentResolver.openInputStream(uri)?.use { stream ->
            val exif = ExifInterface(stream)
            // NaN marks a missing or unreadable tag and is turned into null, so
            // matchesCreativeCapture can tell an absent value from a real one.
            val focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN)
                .takeUnless { it.isNaN() }
            val fNumber = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, Double.NaN)
                .takeUnless { it.isNaN() }
            val hasCamera = hasCameraSignature(exif)
            val softwareTag = isNonAppleSoftware(exif)

            MetadataSignature(
                isCreativeCapture = matchesCreativeCapture(
                    focalLengthMm = focalLength,
                    fNumber = fNumber,
                ),
                hasCameraSignature = hasCamera,
                nonAppleSoftware = softwareTag,
            )
        } ?: MetadataSignature.empty
    }.getOrDefault(MetadataSignature.empty)

    fun matchesCreativeCapture(
        focalLengthMm: Double?,
        fNumber: Double?,
    ): Boolean {
        // Long focal length, or a moderately long one paired with a wide aperture.
        if (focalLengthMm != null) {
            // For example, 85 mm passes here whatever the aperture. 35 mm at f/1.8 passes on the
            // next line, while 35 mm at f/2.8 or 28 mm at f/1.4 does not.
            if (focalLengthMm >= 50.0) return true
            if (fNumber != null && fNumber <= 2.0 && focalLengthMm >= 35.0) return true
        }
        return false
    }

    private fun hasCameraSignature(exif: ExifInterface): Boolean {
        val lensModel = exif.getAttribute(ExifInterface.TAG_LENS_MODEL)
        // Any one of lens model, focal length, model or make is enough, and the checks stop at the
        // first one present.
        if (!lensModel.isNullOrBlank()) return true
        val focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN)
        if (!focalLength.isNaN()) return true
        val model = exif.getAttribute(ExifInterface.TAG_MODEL)
        if (!model.isNullOrBlank()) return true
        val make = exif.getAttribute(ExifInterface.TAG_MAKE)
        return !make.isNullOrBlank()
    }

    private fun isNonAppleSoftware(exif: ExifInterface): Boolean {
        val software = exif.getAttribute(ExifInterface.TAG_SOFTWARE)?.trim().orEmpty()
        if (software.isEmpty()) return false

        // A blank tag was already rejected, so the flag is true only when the trimmed value starts
        // with none of these five case-sensitive prefixes.
        return !software.startsWith("iOS") &&
            !software.startsWith("iPadOS") &&
            !software.startsWith("macOS") &&
            !software.startsWith("watchOS") &&
            !software.startsWith("visionOS")
    }
}
