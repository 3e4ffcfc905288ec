/*
 * The three uploader choices for an album view; All skips source filtering entirely.
 */
package com.sysatra.feature.albums

/** 相册内照片来源筛选。 */
enum class AlbumPhotoSourceFilter {
    All,
    Mine,
    Others,
}
