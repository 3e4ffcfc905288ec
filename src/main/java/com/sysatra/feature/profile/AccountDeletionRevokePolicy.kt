package com.sysatra.feature.profile

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Decides whether the revoke-or-continue gate is shown for an account pending deletion.
 */
object AccountDeletionRevokePolicy {
    /** Account state value of a profile pending deletion. */
    const val PENDING_STATE: String = "deletion_pending"

    /**
     * Exact, case-sensitive match; a null or any other state never shows the gate.
     */
    fun requiresGate(state: String?): Boolean = state == PENDING_STATE

    /**
     * Formats an ISO-8601 `purge_after` timestamp as a long localized date. Returns null when the
     * value is absent or unparseable so the caller can fall back to date-less copy.
     */
    fun scheduledDateLabel(
        purgeAfterIso: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? {
        val raw = purgeAfterIso?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Parsing needs an explicit offset, so a value without one yields null instead of
        // throwing.
        val instant = runCatching { OffsetDateTime.parse(raw) }.getOrNull() ?: return null
        // The instant is shifted into zone first, so near midnight the shown day can differ from
        // the one in the string.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).withZone(zone).format(instant)
    }
}
