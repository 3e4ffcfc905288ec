/*
 * Groups order rows for display under one shared subtitle string.
 */
package com.sysatra.feature.print

data class OrderHistoryGroup(
    val subtitle: String,
    val orders: List<OrderHistoryDisplayItem>
)
