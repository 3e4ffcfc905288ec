/*
 * Key function that returns null for any item, whatever its value.
 */
package com.sysatra.feature.wishlist

private object WishlistMyCityDetailItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
