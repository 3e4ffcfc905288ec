package com.sysatra.feature.wishlist

class ItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Every row shares a null content type, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
