package com.sysatra.feature.albums

/** No content type for grid items. */
private object FindMoreNoContentType : (Any) -> Any?  {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any): Any? {
        return null;
    }
}
