/*
 * Retry cap and state strings that the geocoding DAO queries repeat as SQL literals.
 */
package com.sysatra.core.database

object GeocodingAttemptPolicy {
    const val MAX_ATTEMPTS = 5

    const val STATE_PENDING = "pending"
    const val STATE_RESOLVED = "resolved"
    const val STATE_FAILED = "failed"
}
