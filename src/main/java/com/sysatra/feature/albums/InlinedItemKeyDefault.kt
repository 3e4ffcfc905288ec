/*
 * Gives every item, whatever it is, a null key.
 */
package com.sysatra.feature.albums

private object InlinedItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
