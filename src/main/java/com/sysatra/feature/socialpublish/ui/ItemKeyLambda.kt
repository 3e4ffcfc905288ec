package com.sysatra.feature.socialpublish.ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * index must lie within items; the key follows the item, not its position.
     */
    override fun invoke(index: kotlin.Int): kotlin.Any? = key(items[index])
}
