/*
 * Records one printed media item: id, URI, print time in milliseconds, date label.
 */
package com.sysatra.feature.print

data class ExternalPrintItem(
    val mediaId: Long,
    val uri: String,
    val printedAtMillis: Long,
    val dateLabel: String
)
