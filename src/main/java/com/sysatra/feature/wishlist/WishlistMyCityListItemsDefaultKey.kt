/*
 * Key function that ignores its item and always returns null.
 */
package com.sysatra.feature.wishlist

private object WishlistMyCityListItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
