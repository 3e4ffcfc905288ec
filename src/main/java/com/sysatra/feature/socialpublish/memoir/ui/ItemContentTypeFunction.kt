package com.sysatra.feature.socialpublish.memoir.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemContentTypeFunction(
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // The result is unused, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
