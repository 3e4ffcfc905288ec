package com.sysatra.feature.wishlist.domain

/**
 * 图库动作：隐藏或删除。
 */
enum class WishlistPhotoLibraryAction { Hide, Delete }
