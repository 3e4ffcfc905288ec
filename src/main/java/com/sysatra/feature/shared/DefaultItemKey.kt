package com.sysatra.feature.shared

/** Default per-item content type: none for every item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a content type of its own.
     */
    override fun invoke(it: Any?): Any? = null
}
