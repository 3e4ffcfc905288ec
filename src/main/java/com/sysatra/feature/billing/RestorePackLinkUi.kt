package com.sysatra.feature.billing

/**
 * Display row for a restore pack; priceLabel is already formatted text.
 */
data class RestorePackLinkUi(
    val id: String,
    val title: String,
    val priceLabel: String,
)
