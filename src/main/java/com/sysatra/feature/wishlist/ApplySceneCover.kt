/*
 * Sets a photo as scene cover; exceptions from links propagate uncaught.
 */
package com.sysatra.feature.wishlist

/**
 * 把照片设为场景封面.
 */
private suspend fun applySceneCover(links: WishlistPhotoLinks, photoId: Long) {
    links.setSceneCover(photoId)
}
