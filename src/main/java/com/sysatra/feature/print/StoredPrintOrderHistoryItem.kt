/*
 * Holds one past print order as flat serializable values, with status, amount and time kept as
 * plain strings.
 */
package com.sysatra.feature.print

import kotlinx.serialization.Serializable

/**
 * Because factoryRef has a default of null, kotlinx.serialization can still decode input that
 * omits it.
 */
@Serializable
data class StoredPrintOrderHistoryItem(
    val id: String,
    val albumTitle: String,
    val sizeLabel: String,
    val photoCount: Int,
    val memberName: String,
    val amountLabel: String,
    val createdAt: String,
    val statusRaw: String,
    val statusDetail: String,
    val factoryRef: String? = null,
)
