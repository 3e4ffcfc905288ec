/*
 * Keys a queue by work kind plus optional subkey, compared by value.
 */
package com.sysatra.feature.common

internal data class QueueKey(
    val kind: ForegroundWorkKind,
    val subkey: String?
)
