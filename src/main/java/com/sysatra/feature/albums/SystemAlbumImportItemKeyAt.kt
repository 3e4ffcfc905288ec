/*
 * Maps a list index to the key of the system album summary at that index.
 */
package com.sysatra.feature.albums

private class SystemAlbumImportItemKeyAt(
    private val key: (SystemMediaAlbumSummary) -> Any,
    private val items: List<SystemMediaAlbumSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
