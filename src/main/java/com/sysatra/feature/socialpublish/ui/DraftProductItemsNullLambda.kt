package com.sysatra.feature.socialpublish.ui

// Default content type for the product list: none.
private object DraftProductItemsNullLambda : (Any) -> Any? {
    /**
     * Null gives every product the same content type.
     */
    override fun invoke(item: Any): Any? = null
}
