package com.sysatra.feature.socialpublish.ui

/**
 * Turns a per-item content-type lambda into the index-based lookup that lazy lists use.
 */
internal class LazyItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
