package com.sysatra.feature.albums

private object InlinedItemContentTypeDefault : (Any?) -> Any? {
    /**
     * Gives null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
