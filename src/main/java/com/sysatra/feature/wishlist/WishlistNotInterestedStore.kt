package com.sysatra.feature.wishlist

/**
 * An empty set returns this list itself; items with a null id always stay.
 */
internal fun <T> List<T>.visibleExcept(
    blocked: Set<String>,
    id: (T) -> String?,
): List<T> = if (blocked.isEmpty()) this else filterNot { id(it) in blocked }
