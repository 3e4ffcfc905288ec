/*
 * No-argument action that hands the captured product's name to the selection-toggle callback.
 */
package com.sysatra.feature.socialpublish.ui

private class DraftProductToggleAction(
    private val onToggleProduct: (String) -> Unit,
    private val product: com.sysatra.feature.socialpublish.domain.ProductItem,
) : () -> Unit {
    override fun invoke() {
        onToggleProduct(product.name)
    }
}
