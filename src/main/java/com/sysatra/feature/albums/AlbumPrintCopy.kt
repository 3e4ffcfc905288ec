/*
 * Centralizes album print-status string resource ids used by the grid subtitle, detail summary bar
 * and print button.
 */
package com.sysatra.feature.albums

object AlbumPrintCopy {
    fun allPrintedRes(): Int = R.string.albums_print_all_printed

    fun unprintedRes(): Int = R.string.albums_print_unprinted

    fun printedRes(): Int = R.string.albums_print_printed

    fun detailSummaryRes(): Int = R.string.albums_print_detail_summary

    fun navigateToPrintCtaRes(): Int = R.string.albums_print_cta
}
