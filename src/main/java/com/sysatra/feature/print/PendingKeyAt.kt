/*
 * Resolves a list index to its batch, then to that batch's key.
 */
package com.sysatra.feature.print

private class PendingKeyAt(
    private val key: (PrintBatch) -> Any?,
    private val items: List<PrintBatch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
