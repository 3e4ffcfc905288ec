/*
 * No-argument action that hands the captured product's name to the hero-toggle callback.
 */
package com.sysatra.feature.socialpublish.ui

private class DraftHeroToggleAction(
    private val onToggleHero: (String) -> Unit,
    private val product: com.sysatra.feature.socialpublish.domain.ProductItem,
) : () -> Unit {
    override fun invoke() {
        onToggleHero(product.name)
    }
}
