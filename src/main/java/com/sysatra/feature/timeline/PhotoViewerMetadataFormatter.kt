/*
 * Turns a TimelinePhoto and its capture metadata into display text for a photo viewer: a localized
 * date line, an optional place line and a width × height line, which topBarLines places into
 * top-bar slots. Capture settings, coordinates, file size and a detailed timestamp are each
 * formatted into compact text, or null when the input is missing or not positive. Fold reasons
 * come in as a bare code or a JSON-style string array. decodeFoldReasons parses them,
 * foldReasonLabelRes maps each code to a string resource by exact key and then by prefix, and the
 * labels are joined with a localized separator. A code with no label is shown as it is. Labels
 * tied to printing read PrintSurfaceFeature.isEnabled() on every call.
 */
package com.sysatra.feature.timeline

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.core.common.PrintSurfaceFeature
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.round

object PhotoViewerMetadataFormatter {
    fun primaryLine(
        photo: TimelinePhoto,
        locale: Locale = Locale.getDefault(),
        unknownDate: String = "",
    ): String =
        if (photo.dateTakenMillis > 0L) {
            // Millis of zero or less count as no date and return unknownDate. The instant is shown
            // in the device's system zone, not one tied to the locale, with a medium date and a
            // short time.
            Instant.ofEpochMilli(photo.dateTakenMillis)
                .atZone(ZoneId.systemDefault())
                .format(
                    DateTimeFormatter
                        .ofLocalizedDateTime(
                            FormatStyle.MEDIUM,
                            FormatStyle.SHORT,
                        ).withLocale(locale),
                )
        } else {
            unknownDate
        }

    /**
     * Null or whitespace-only names become null, so callers have one "no place" case; " Paris "
     * becomes "Paris".
     */
    fun secondaryLine(placeName: String?): String? = placeName?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Both sides must be positive; a 4032×0 photo gives null rather than "4032 × 0".
     */
    fun dimensionsLine(photo: TimelinePhoto): String? =
        if (photo.width > 0 && photo.height > 0) {
            "${photo.width} × ${photo.height}"
        } else {
            null
        }

    fun topBarLines(
        photo: TimelinePhoto,
        placeName: String?,
        locale: Locale = Locale.getDefault(),
        unknownDate: String = "",
    ): PhotoViewerTopBarLines {
        val primary = primaryLine(photo, locale, unknownDate)
        val place = secondaryLine(placeName)
        val dimensions = dimensionsLine(photo)
        // With no place, the dimensions move up into the secondary slot and are flagged compact.
        // With a place, they drop to the tertiary slot. For example, place null and 4032×3024 give
        // secondary "4032 × 3024", secondaryIsCompact true and tertiary null.
        return when {
            place == null ->
                PhotoViewerTopBarLines(
                    primary = primary,
                    secondary = dimensions,
                    tertiary = null,
                    secondaryIsCompact = dimensions != null,
                )
            else ->
                PhotoViewerTopBarLines(
                    primary = primary,
                    secondary = place,
                    tertiary = dimensions,
                    secondaryIsCompact = false,
                )
        }
    }

    /** Internal classifier bucket shown when screenshot-like; null for normal photos. */
    @StringRes
    fun contentKindLabelForInfoRes(photo: TimelinePhoto): Int? {
        // Only photos that effectiveIsScreenshot marks as screenshot-like get a kind label here;
        // others return null whatever their contentKind.
        if (!photo.effectiveIsScreenshot) return null
        return contentKindLabelRes(photo.contentKind)
    }

    @StringRes
    fun contentKindLabelRes(kind: PhotoContentKind): Int =
        when (kind) {
            PhotoContentKind.MemoryPhoto -> R.string.timeline_kind_memory
            PhotoContentKind.Document -> R.string.timeline_kind_document
            PhotoContentKind.PaymentCard -> R.string.timeline_kind_payment_card
            PhotoContentKind.IdentityDoc -> R.string.timeline_kind_identity
            PhotoContentKind.ScreenCapture -> R.string.timeline_kind_screenshot
            PhotoContentKind.Receipt -> R.string.timeline_kind_receipt
            // The print or photo wording is chosen from the feature flag at each call, so the
            // label follows the flag's current state.
            PhotoContentKind.PhysicalReprint ->
                if (PrintSurfaceFeature.isEnabled()) R.string.timeline_kind_physical_print else R.string.timeline_kind_physical_photo
            PhotoContentKind.ForensicRecord -> R.string.timeline_kind_forensic
            PhotoContentKind.UtilityShot -> R.string.timeline_kind_utility
            PhotoContentKind.MarkedUp -> R.string.timeline_kind_marked_up
            PhotoContentKind.Video -> R.string.timeline_kind_video
            PhotoContentKind.ExportThumbnail -> R.string.timeline_kind_thumbnail
            PhotoContentKind.Unknown -> R.string.timeline_kind_unknown
        }

    fun contentKindLabel(kind: PhotoContentKind, resources: Resources): String =
        resources.getString(contentKindLabelRes(kind))

    fun formatCaptureParameters(
        focalLengthMm: Double?,
        fNumber: Double?,
        exposureTimeSec: Double?,
        iso: Int?,
    ): String? {
        // Parts are added in a fixed order (focal length, aperture, exposure, ISO), each only if
        // it is valid. For example, (26.0, 1.8, 0.008, 100) gives "26mm · f/1.8 · 1/125s · ISO
        // 100".
        val parts = mutableListOf<String>()
        focalLengthMm.takeIf { it != null && it.isFinite() && it > 0 }
            ?.let { parts.add("${formatCaptureDecimal(it)}mm") }
        fNumber.takeIf { it != null && it.isFinite() && it > 0 }
            ?.let { parts.add("f/${formatCaptureDecimal(it)}") }
        formatExposure(exposureTimeSec)?.let(parts::add)
        iso.takeIf { it != null && it > 0 }?.let { parts.add("ISO $it") }
        // When every input is missing or invalid, the result is null rather than an empty string.
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    private fun formatCaptureDecimal(value: Double): String {
        val rounded = round(value)
        // Values within 1e-6 of a whole number print with no decimals (2.0 → "2"). Others get one
        // decimal in Locale.US, so the separator is always a dot (2.8 → "2.8").
        return if (kotlin.math.abs(value - rounded) < 1e-6) {
            rounded.toInt().toString()
        } else {
            String.format(Locale.US, "%.1f", value)
        }
    }

    private fun formatExposure(seconds: Double?): String? {
        if (seconds == null || !seconds.isFinite() || seconds <= 0) return null
        // Exposures of one second or more are shown in seconds (2.5 → "2.5s"). Shorter ones become
        // a rounded reciprocal: 0.0166 → 1/60.24 → "1/60s".
        if (seconds >= 1.0) return "${formatCaptureDecimal(seconds)}s"
        val denom = round(1.0 / seconds).toInt().takeIf { it > 0 } ?: return null
        return "1/${denom}s"
    }

    fun coordinateText(latitude: Double?, longitude: Double?): String? {
        if (latitude == null || longitude == null) return null
        // Both values are printed to five decimals in Locale.US: (48.8566, 2.3522) → "48.85660,
        // 2.35220". There is no range check, and (0, 0) is formatted rather than treated as
        // missing.
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
    }

    fun formatFileSize(bytes: Long?): String? {
        if (bytes == null || bytes <= 0) return null
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unit = 0
        // The value is divided by 1024 until it drops below 1024 or reaches GB, so larger sizes
        // stay in GB. For example, 1,572,864 bytes → 1536 KB → 1.5, giving "1.5 MB".
        while (value >= 1024.0 && unit < units.lastIndex) {
            value /= 1024.0
            unit++
        }
        // Sizes under 1024 bytes keep the exact integer count with no decimals, e.g. "512 B".
        return if (unit == 0) {
            "$bytes ${units[0]}"
        } else {
            String.format(Locale.US, "%.1f %s", value, units[unit])
        }
    }

    fun formatTakenAtDetailed(millis: Long, locale: Locale = Locale.getDefault()): String? {
        // Uses the same system-zone conversion as primaryLine but with a medium time style, and
        // returns null, not a fallback, for millis of zero or less.
        if (millis <= 0L) return null
        return Instant.ofEpochMilli(millis)
            .atZone(ZoneId.systemDefault())
            .format(
                DateTimeFormatter
                    .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.MEDIUM)
                    .withLocale(locale),
            )
    }

    fun formatFoldReasons(foldReasonsJson: String?, resources: Resources): String? {
        val parsed = decodeFoldReasons(foldReasonsJson)
        // Null or blank input and a malformed array all yield no codes, and so null.
        if (parsed.isEmpty()) return null
        val separator = resources.getString(R.string.timeline_fold_reason_separator)
        // Each code gets its own label, so known and unknown codes can be mixed in one line.
        return parsed.joinToString(separator) { code -> foldReasonLabel(code, resources) }
    }

    /** Accepts either a single bare code or a JSON-style array of quoted strings. */
    internal fun decodeFoldReasons(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        val trimmed = json.trim()
        // Any text not starting with '[' is taken as one code as written, even if it contains
        // commas: "ocr" → ["ocr"].
        if (!trimmed.startsWith('[')) return listOf(trimmed)
        // An opening bracket with no closing bracket gives an empty list.
        if (trimmed.length < 2 || !trimmed.endsWith(']')) return emptyList()
        val inner = trimmed.substring(1, trimmed.length - 1)
        if (inner.isBlank()) return emptyList()
        val values = ArrayList<String>()
        var i = 0
        while (i < inner.length) {
            // Commas and whitespace between items are skipped. Parsing stops at the first token
            // that does not start with a quote, keeping the values read so far: ["ocr", face] →
            // ["ocr"].
            while (i < inner.length && (inner[i] == ',' || inner[i].isWhitespace())) i++
            if (i >= inner.length || inner[i] != '"') break
            i++
            val value = StringBuilder()
            while (i < inner.length) {
                val ch = inner[i]
                when (ch) {
                    '\\' -> {
                        // A backslash copies the next character literally, so \" gives " and \\
                        // gives \, while \n gives a plain n.
                        i++
                        if (i < inner.length) value.append(inner[i])
                        i++
                    }
                    '"' -> {
                        // The closing quote ends the value. If it is missing, the rest of the
                        // inner text becomes the last value.
                        i++
                        break
                    }
                    else -> {
                        value.append(ch)
                        i++
                    }
                }
            }
            values.add(value.toString())
        }
        return values
    }

    fun foldReasonLabel(code: String, resources: Resources): String {
        // When no resource matches, the raw code itself is the label.
        val res = foldReasonLabelRes(code) ?: return code
        return resources.getString(res)
    }

    @StringRes
    fun foldReasonLabelRes(code: String): Int? {
        // Exact keys are checked before prefixes. The map is rebuilt on every call, so the print
        // flag is read fresh each time.
        foldReasonLabelResMap()[code]?.let { return it }
        // Prefixed codes carry a variable suffix, and only the prefix picks the label.
        if (code.startsWith("document.mask:")) return R.string.timeline_fold_document_mask
        if (code.startsWith("cardLike.")) {
            // The suffix is compared with the content kinds' raw strings; any other suffix gets
            // the generic card label.
            return when (code.removePrefix("cardLike.")) {
                PhotoContentKind.PaymentCard.raw -> R.string.timeline_fold_card_payment
                PhotoContentKind.IdentityDoc.raw -> R.string.timeline_fold_card_identity
                PhotoContentKind.Receipt.raw -> R.string.timeline_fold_card_receipt
                else -> R.string.timeline_fold_card_generic
            }
        }
        if (code.startsWith("forensic.session=")) return R.string.timeline_fold_forensic_session
        if (code.startsWith("personal.keptSimilar(")) return R.string.timeline_fold_personal_kept
        if (code.startsWith("personal.dislikedSimilar(")) return R.string.timeline_fold_personal_disliked
        return null
    }

    private fun foldReasonLabelResMap(): Map<String, Int> =
        buildMap {
            // Only classifier.fallback and physicalAlbum change wording with this flag.
            val printEnabled = PrintSurfaceFeature.isEnabled()
            put(
                "classifier.fallback",
                if (printEnabled) R.string.timeline_fold_classifier_fallback_print else R.string.timeline_fold_classifier_fallback_memory,
            )
            put("classify.cheap", R.string.timeline_fold_classify_cheap)
            put("classify", R.string.timeline_fold_classify)
            put("ocr", R.string.timeline_fold_ocr)
            put("face", R.string.timeline_fold_face)
            put("face.cheap", R.string.timeline_fold_face_cheap)
            put("barcode", R.string.timeline_fold_barcode)
            put("uiChrome", R.string.timeline_fold_ui_chrome)
            put("rectangles", R.string.timeline_fold_rectangles)
            put("aspect.skipDetailed", R.string.timeline_fold_aspect_skip)
            put("unknown", R.string.timeline_fold_unknown)
            put("pipeline.screenshot", R.string.timeline_fold_pipeline_screenshot)
            put("mediaSubtype.screenshot", R.string.timeline_fold_media_screenshot)
            put("photoKit.screenshot", R.string.timeline_fold_photokit_screenshot)
            put("savedExternalImage.exifOnly", R.string.timeline_fold_saved_exif)
            put("savedExternalImage.uiChrome", R.string.timeline_fold_saved_chrome)
            put("savedExternalImage.uiChrome.cheap", R.string.timeline_fold_saved_chrome_cheap)
            put("blankSurfaceInk", R.string.timeline_fold_blank_ink)
            put("markup.overlay", R.string.timeline_fold_markup)
            put("cheap.sceneDocument", R.string.timeline_fold_cheap_document)
            put("face.portrait.cheap", R.string.timeline_fold_face_portrait_cheap)
            put("physicalAlbum", if (printEnabled) R.string.timeline_fold_physical_print else R.string.timeline_fold_physical_photo)
            put("text.dense", R.string.timeline_fold_text_dense)
            put("text.table", R.string.timeline_fold_text_table)
            put("text.sparseUI", R.string.timeline_fold_text_sparse)
            put("memory.scene", R.string.timeline_fold_memory_scene)
            put("face.portrait", R.string.timeline_fold_face_portrait)
            put("score.fold", R.string.timeline_fold_score)
            put("forensic.sequence", R.string.timeline_fold_forensic_sequence)
        }
}
