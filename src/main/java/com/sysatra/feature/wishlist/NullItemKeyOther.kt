package com.sysatra.feature.wishlist

/**
 * Returns null for every item, and the argument is never read.
 */
private object NullItemKeyOther : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
