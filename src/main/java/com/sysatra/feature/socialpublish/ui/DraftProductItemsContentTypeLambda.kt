/*
 * Turns a per-item content-type function into an index-based one over the captured products.
 */
package com.sysatra.feature.socialpublish.ui

private class DraftProductItemsContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<com.sysatra.feature.socialpublish.domain.ProductItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
