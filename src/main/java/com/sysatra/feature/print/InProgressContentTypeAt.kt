/*
 * Maps a list index to its order, then applies the content-type function to that order.
 */
package com.sysatra.feature.print

import com.sysatra.core.model.PrintOrderDto

private class InProgressContentTypeAt(
    private val contentType: (PrintOrderDto) -> Any?,
    private val items: List<PrintOrderDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
