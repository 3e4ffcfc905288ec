/*
 * Maps a lazy-list index to a content type by applying contentType to items[index].
 */
package com.sysatra.feature.socialpublish.ui

private class PreviewAreaContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
