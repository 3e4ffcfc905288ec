/*
 * Returns the whole seconds left before endsAtElapsed, flooring the result (1,500 ms gives 1) and
 * giving 0 when unset or past.
 */
@file:JvmName("PhoneSignInSessionStateKt")

package com.sysatra.feature.auth

fun phoneSignInRemainingSeconds(endsAtElapsed: Long, nowElapsed: Long): Int {
    if (endsAtElapsed <= 0L) {
        return 0
    }
    return ((endsAtElapsed - nowElapsed).coerceAtLeast(0L) / 1_000L).toInt()
}
