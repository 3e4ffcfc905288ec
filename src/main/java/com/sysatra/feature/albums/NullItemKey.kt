/*
 * A key function that ignores its item and always returns null.
 */
package com.sysatra.feature.albums

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
