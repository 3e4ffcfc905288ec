/*
 * Pairs an error kind with a cooldown, which defaults to 60 seconds.
 */
package com.sysatra.feature.profile

data class RebindPhoneMappedError(
    val kind: RebindPhoneErrorKind,
    val seconds: Int = RebindPhoneCopy.DEFAULT_COOLDOWN_SECONDS,
)
