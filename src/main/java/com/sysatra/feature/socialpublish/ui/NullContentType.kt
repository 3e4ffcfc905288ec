package com.sysatra.feature.socialpublish.ui

// Default content type for lazy list items: every item has none.
private object NullContentType : (Any?) -> Nothing? {
    /**
     * As a single object, every caller shares one instance rather than a new lambda.
     */
    override fun invoke(item: Any?): Nothing? = null
}
