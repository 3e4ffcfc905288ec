/*
 * Maps a list index to the content type of the system album summary at that index.
 */
package com.sysatra.feature.albums

private class SystemAlbumImportItemContentTypeAt(
    private val contentType: (SystemMediaAlbumSummary) -> Any?,
    private val items: List<SystemMediaAlbumSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
