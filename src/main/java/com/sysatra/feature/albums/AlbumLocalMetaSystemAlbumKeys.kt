/*
 * Names the two key prefixes under which system album bucket ids are stored.
 */
package com.sysatra.feature.albums

/** 系统相册键前缀：`source_system_album_` / `exported_system_album_`。 */
internal object AlbumLocalMetaSystemAlbumKeys {
    const val SOURCE_PREFIX = "source_system_album_"
    const val EXPORTED_PREFIX = "exported_system_album_"
}
