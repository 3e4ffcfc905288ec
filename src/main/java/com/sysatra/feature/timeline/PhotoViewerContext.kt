/*
 * Identifies which screen opened the photo viewer.
 */
package com.sysatra.feature.timeline

/** 大图查看器来源 */
enum class PhotoViewerContext {
    Normal,
    Folded,
    /** 隐藏照片页 */
    HiddenPhotos,
    Album,
    Wishlist,
}
