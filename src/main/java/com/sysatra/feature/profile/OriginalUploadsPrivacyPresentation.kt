/*
 * Stateless helpers turn upload items into display choices: which revoke control a row offers,
 * time left before expiry, a photo size label, and the list left after a revoke. The row action
 * depends on the photo count, with a null photo list counted as empty.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.PhotographerOriginalUploadItemDto
import com.sysatra.core.model.PhotographerOriginalUploadPhotoDto
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

object OriginalUploadsPrivacyPresentation {
    fun hostedPhotos(item: PhotographerOriginalUploadItemDto): List<PhotographerOriginalUploadPhotoDto> =
        item.photos.orEmpty()

    fun showsPerPhotoRevoke(item: PhotographerOriginalUploadItemDto): Boolean =
        hostedPhotos(item).size > 1

    /**
     * Order matters: two or more photos give per-photo revoke even when canRevoke is false, and
     * only then come revoke-all, a blocked reason, or nothing.
     */
    fun rowAction(item: PhotographerOriginalUploadItemDto): OriginalUploadsPrivacyRowAction =
        when {
            showsPerPhotoRevoke(item) -> OriginalUploadsPrivacyRowAction.PerPhotoRevoke
            item.canRevoke -> OriginalUploadsPrivacyRowAction.RevokeAll
            !item.revokeBlockedReason.isNullOrEmpty() -> OriginalUploadsPrivacyRowAction.BlockedReason
            else -> OriginalUploadsPrivacyRowAction.None
        }

    /**
     * Null for missing, unparsable or past expiry; otherwise the largest whole unit, floored, so
     * 90,000,000 ms left gives Days(1) and 7,200,000 gives Hours(2).
     */
    fun ttlRelative(ttlExpiresAt: String?, nowEpochMillis: Long): OriginalUploadsTtlUnit? {
        val expiresAt = parseIso(ttlExpiresAt) ?: return null
        val remaining = expiresAt - nowEpochMillis
        if (remaining <= 0L) return null
        val day = 86_400_000L
        val hour = 3_600_000L
        val minute = 60_000L
        if (remaining / day >= 1) return OriginalUploadsTtlUnit.Days((remaining / day).toInt())
        if (remaining / hour >= 1) return OriginalUploadsTtlUnit.Hours((remaining / hour).toInt())
        // Less than a minute left still reads as one minute, not zero.
        return OriginalUploadsTtlUnit.Minutes(maxOf(1, (remaining / minute).toInt()))
    }

    fun photoSizeLabel(bytes: Long, locale: Locale = Locale.US): String =
        when {
            bytes < 1_000L -> "$bytes bytes"
            // Units step by 1,000, not 1,024: 12,345 bytes gives "12 KB", 1,500 gives "1.5 KB",
            // 2,500,000 gives "2.5 MB".
            bytes / 1_000.0 < 1_000.0 -> {
                val kb = bytes / 1_000.0
                if (kb >= 10.0) {
                    String.format(locale, "%d KB", kb.toInt())
                } else {
                    String.format(locale, "%.1f KB", kb)
                }
            }
            else -> String.format(locale, "%.1f MB", bytes / 1_000.0 / 1_000.0)
        }

    fun afterRevokeAll(
        items: List<PhotographerOriginalUploadItemDto>,
        requestId: String,
    ): List<PhotographerOriginalUploadItemDto> = items.filter { it.requestId != requestId }

    /**
     * Drops the request's row only when the whole request was revoked; otherwise returns null, not
     * a list.
     */
    fun afterRevokePhoto(
        items: List<PhotographerOriginalUploadItemDto>,
        requestId: String,
        requestRevoked: Boolean,
    ): List<PhotographerOriginalUploadItemDto>? =
        if (requestRevoked) afterRevokeAll(items, requestId) else null

    // Accepts both UTC instants and timestamps with an offset.
    private fun parseIso(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        // Each parse failure is swallowed, so bad text yields null.
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
                .getOrNull()
    }
}
