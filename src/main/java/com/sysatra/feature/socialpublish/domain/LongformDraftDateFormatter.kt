/*
 * Turns an ISO-8601 instant string for a longform draft's expiry into a localized "expires" label,
 * formatted as a medium date and short time in the device's default locale and time zone. A blank
 * string means the draft has no expiry and gets an empty label.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object LongformDraftDateFormatter {

    private fun localizedDateTime(): DateTimeFormatter =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())

    fun expiresLabel(expiresAtISO: String): String {
        if (expiresAtISO.isBlank()) return ""
        // If the string can't be parsed, the raw text is shown in place of the formatted date, so
        // the method never throws on bad input.
        return runCatching {
            "过期 " + localizedDateTime().format(Instant.parse(expiresAtISO))
        }.getOrElse { "过期 $expiresAtISO" }
    }

    fun expiresLabel(res: Resources, expiresAtISO: String): String {
        if (expiresAtISO.isBlank()) return ""
        return runCatching {
            res.getString(
                R.string.longform_draft_expires,
                localizedDateTime().format(Instant.parse(expiresAtISO)),
            )
        }.getOrElse { res.getString(R.string.longform_draft_expires, expiresAtISO) }
    }

    fun isLocalNoExpiry(expiresAtISO: String): Boolean = expiresAtISO.isBlank()
}
