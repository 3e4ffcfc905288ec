/*
 * Maps a row index to its item's content type through the supplied contentType function.
 */
package com.sysatra.feature.socialpublish.ui

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
