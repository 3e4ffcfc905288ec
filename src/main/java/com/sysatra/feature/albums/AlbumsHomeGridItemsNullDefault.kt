package com.sysatra.feature.albums

/**
 * Default lookup for grid items: always returns `null`.
 */
internal object AlbumsHomeGridItemsNullDefault : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every call returns null, whatever it is given.
     */
    override fun invoke(item: Any?): Nothing? = null
}
