/*
 * Turns a per-item key function into an index-based one over the captured products.
 */
package com.sysatra.feature.socialpublish.ui

private class DraftProductItemsKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<com.sysatra.feature.socialpublish.domain.ProductItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
