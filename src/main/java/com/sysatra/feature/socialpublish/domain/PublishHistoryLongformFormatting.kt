/*
 * Parses an optional ISO-8601 instant into epoch milliseconds, returning null when it is blank or
 * unparsable.
 */
package com.sysatra.feature.socialpublish.domain

import java.time.Instant

object PublishHistoryLongformFormatting {
  fun parsedMillis(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
  }
}
