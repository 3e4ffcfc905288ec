/*
 * Turns a per-item content-type lookup into an index-based one by reading items[index].
 */
package com.sysatra.feature.timeline

private class AlbumFilmstripItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
