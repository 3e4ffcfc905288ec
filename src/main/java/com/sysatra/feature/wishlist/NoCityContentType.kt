/*
 * Returns null for any argument, giving one shared null content type wherever it is used.
 */
package com.sysatra.feature.wishlist

object NoCityContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(city: Any?): Nothing? = null
}
