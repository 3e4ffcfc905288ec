package com.sysatra.feature.shared

// Default item key for the grid: no explicit key for any item.
private object SharedAlbumDetailNullKey : (Any?) -> Any? {
    /**
     * Returning null makes the grid fall back to the item's position as its key.
     */
    override fun invoke(item: Any?): Any? = null
}
