/*
 * Holds one order row as ready-made strings, and thumbEmoji falls back to a printer emoji.
 */
package com.sysatra.feature.print

data class OrderHistoryDisplayItem(
    val id: String,
    val title: String,
    val dateLabel: String,
    val memberName: String,
    val amount: String,
    val statusLabel: String,
    val thumbEmoji: String = "🖨"
)
