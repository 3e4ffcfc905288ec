/*
 * Turns a per-order key function into an index lookup; indices outside the list throw.
 */
package com.sysatra.feature.print

import com.sysatra.core.model.PrintOrderDto

private class InProgressKeyAt(
    private val key: (PrintOrderDto) -> Any?,
    private val items: List<PrintOrderDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
