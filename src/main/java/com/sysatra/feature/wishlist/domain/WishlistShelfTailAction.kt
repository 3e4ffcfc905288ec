/*
 * Three tail actions; None is declared first, so its ordinal is zero.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistShelfTailAction {
    None,
    AppendDeferred,
    ExtendRecall,
}
