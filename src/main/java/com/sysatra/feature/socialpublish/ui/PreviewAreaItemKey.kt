/*
 * Maps a lazy-list index to a key by applying key to items[index].
 */
package com.sysatra.feature.socialpublish.ui

private class PreviewAreaItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
