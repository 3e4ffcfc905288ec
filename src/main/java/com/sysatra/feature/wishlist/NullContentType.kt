/*
 * Content-type function that maps every item to null.
 */
package com.sysatra.feature.wishlist

private object NullContentType : Function1<Any?, Void?> {
	override fun invoke(item: Any?): Void? = null
}
