/*
 * Display text for one restore-pack link, keyed by its sku.
 */
package com.sysatra.feature.billing

data class RestorePackLinkUi(
    val skuKey: String,
    val packName: String,
    val priceLabel: String,
)
