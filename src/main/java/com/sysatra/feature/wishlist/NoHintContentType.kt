/*
 * Accepts any value and returns null, so it fits any (T) -> Any? parameter.
 */
package com.sysatra.feature.wishlist

object NoHintContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(hint: Any?): Nothing? = null
}
