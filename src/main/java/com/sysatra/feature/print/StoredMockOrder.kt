/*
 * Serializable record of a stored mock order: amount in cents, print-factory reference, linked
 * fingerprint and media ids, and string timestamps.
 */
package com.sysatra.feature.print

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, the defaulted lists and title may be absent from input; every other
 * property is required.
 */
@Serializable
internal data class StoredMockOrder(
    val id: String,
    val sku: String,
    val status: String,
    val amountCents: Int,
    val printFactoryRef: String,
    val fingerprintIds: List<String> = emptyList(),
    val mediaIds: List<Long> = emptyList(),
    val createdAt: String,
    val updatedAt: String,
    val title: String = "冲印订单",
)
