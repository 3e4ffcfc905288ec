package com.sysatra.feature.print

// Default content type for lazy list items: none.
private object InProgressDefaultKey : (Any) -> Nothing? {
    /**
     * Returns null for any item, so every item shares one content type.
     */
    override fun invoke(item: Any) = null
}
