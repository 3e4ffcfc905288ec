package com.sysatra.feature.socialpublish.ui

// Default content type for the persona list: none.
private object PersonaPickerItemsNullLambda : (Any) -> Any? {
    /**
     * Null gives every persona the same content type.
     */
    override fun invoke(item: Any): Any? = null
}
