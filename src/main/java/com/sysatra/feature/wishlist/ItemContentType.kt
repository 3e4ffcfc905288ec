package com.sysatra.feature.wishlist

private class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
	override fun invoke(p1: Int): Any? {
		val item = items[p1]
		// p1 must be a valid index into items, or items[p1] throws.
		return contentType(item)
	}
}
