/*
 * Maps a list index to its batch, then to that batch's content type.
 */
package com.sysatra.feature.print

private class PendingContentTypeAt(
    private val contentType: (PrintBatch) -> Any?,
    private val items: List<PrintBatch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
