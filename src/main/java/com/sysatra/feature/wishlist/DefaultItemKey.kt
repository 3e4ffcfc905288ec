/*
 * Supplies a key function that ignores its item and always returns null.
 */
package com.sysatra.feature.wishlist

private object DefaultItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
