/*
 * Turns a failed rebind-phone response into an error kind by checking sources in a fixed order:
 * the HTTP status, then the payload error token, then the message, then a generic fallback.
 */
package com.sysatra.feature.profile

/**
 * Maps backend rebind-phone error tokens to error kinds.
 * HTTP 429 always maps to a rate limit with the default cooldown.
 */
object RebindPhoneCopy {
    const val DEFAULT_COOLDOWN_SECONDS = 60

    fun mapError(
        payloadError: String? = null,
        message: String? = null,
        httpCode: Int? = null,
    ): RebindPhoneMappedError {
        // This is checked before any text, so a 429 carrying "phone_taken" still reports
        // RateLimited.
        if (httpCode == 429) {
            return RebindPhoneMappedError(RebindPhoneErrorKind.RateLimited, DEFAULT_COOLDOWN_SECONDS)
        }
        // The payload wins over the message; for example payload "PHONE_TAKEN" with message
        // "same_as_primary" yields Taken.
        needleKind(payloadError)?.let { return RebindPhoneMappedError(it) }
        needleKind(message)?.let { return RebindPhoneMappedError(it) }
        return RebindPhoneMappedError(RebindPhoneErrorKind.Generic)
    }

    private fun needleKind(raw: String?): RebindPhoneErrorKind? {
        // Null becomes empty and matches nothing; lowercasing makes the substring test
        // case-insensitive.
        val t = (raw ?: "").lowercase()
        return when {
            "phone_taken" in t -> RebindPhoneErrorKind.Taken
            "same_as_primary" in t -> RebindPhoneErrorKind.Same
            "no_primary_phone" in t -> RebindPhoneErrorKind.None
            else -> null
        }
    }
}
