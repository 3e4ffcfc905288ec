package com.sysatra.feature.wishlist

private class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		val item = items[index]
		// index must be a valid index into items, or items[index] throws.
		return contentType(item)
	}
}
