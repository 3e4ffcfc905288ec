/*
 * Turns a per-item content-type function into the per-index form, reading items by index.
 */
package com.sysatra.feature.print

class ItemsContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
