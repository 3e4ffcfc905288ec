/*
 * Holds one local id's failure count, sticky permanence and last error; it is hard-failed when
 * permanent or when attempts reach the cap.
 */
package com.sysatra.feature.common

data class ShareUploadFailureEntry(
    val attemptCount: Int,
    val permanent: Boolean,
    val lastErrorKind: String,
    val lastFailedAtMillis: Long,
    val cloudQuotaAudience: String? = null,
) {
    fun isHardFailed(maxAutoRetries: Int): Boolean = permanent || attemptCount >= maxAutoRetries
}
