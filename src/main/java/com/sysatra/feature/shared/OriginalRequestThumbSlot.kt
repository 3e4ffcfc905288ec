/*
 * One thumbnail position: an optional fingerprint id and an optional remote url.
 */
package com.sysatra.feature.shared

data class OriginalRequestThumbSlot(
    val fingerprintId: String? = null,
    val remoteUrl: String? = null,
)
