/*
 * Adapts a key function that takes an index and an item into a lookup by index alone.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1),
    Function1<Int, Any> {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
