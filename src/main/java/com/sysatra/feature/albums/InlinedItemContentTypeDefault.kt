/*
 * Gives every item, whatever it is, a null content type.
 */
package com.sysatra.feature.albums

private object InlinedItemContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
