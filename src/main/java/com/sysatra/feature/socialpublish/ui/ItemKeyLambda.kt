/*
 * Maps a row index to its item's key through the supplied key function.
 */
package com.sysatra.feature.socialpublish.ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: kotlin.Int): kotlin.Any? = key(items[index])
}
