/*
 * Turns ISO-8601 timestamps from sharing data into short localized date-time text in the device
 * zone and default locale, and wraps that text in string resources for the joined line and the
 * invite footer. Parsing tries the Instant form and then the offset form; when both fail,
 * formatting returns the raw input unchanged.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * 相册共享弹窗内时间展示（方法化，本地时区 + 系统 Locale）。
 */
object AlbumSharingDateFormat {
    fun joinedLineRes(): Int = R.string.albums_sharing_joined

    fun inviteActiveRes(): Int = R.string.albums_invite_active

    fun inviteActiveUntilRes(): Int = R.string.albums_invite_active_until

    /**
     * Returns null for a missing or blank timestamp, so callers can leave the line out.
     */
    @Composable
    fun formatJoinedLine(joinedAt: String?): String? =
        joinedDateOrNull(joinedAt)?.let { stringResource(joinedLineRes(), it) }

    fun joinedDateOrNull(joinedAt: String?): String? =
        joinedAt?.takeIf { it.isNotBlank() }?.let { formatShortDateTime(it) }

    @Composable
    fun inviteActiveFooter(expiresAt: String?): String {
        val footerRes = AlbumSharingCopy.inviteActiveFooterRes(expiresAt)
        val formattedExpiry = expiresAt?.let { formatShortDateTime(it) }
        // A blank expiry stays blank after formatting, which matches the argument-free resource
        // chosen above; a non-blank value that does not parse is passed through raw.
        return if (formattedExpiry.isNullOrBlank()) {
            stringResource(footerRes)
        } else {
            stringResource(footerRes, formattedExpiry)
        }
    }

    fun formatShortDateTime(
        raw: String,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String {
        val instant = parseIsoInstant(raw) ?: return raw
        val formatter =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
                .withLocale(Locale.getDefault())
                .withZone(zoneId)
        return formatter.format(instant)
    }

    /**
     * Instant.parse handles the UTC Z form, and the OffsetDateTime fallback accepts explicit
     * offsets such as +08:00; the result is null if neither parses.
     */
    fun parseIsoInstant(raw: String): Instant? =
        runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
}
