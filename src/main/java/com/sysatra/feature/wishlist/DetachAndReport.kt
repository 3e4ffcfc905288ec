/*
 * Detaches a photo from its scene and passes the resulting scene id to the stay callback exactly
 * once.
 */
package com.sysatra.feature.wishlist

/**
 * 解绑**并把落点回报**.
 *
 * 把照片从场景解绑,并把返回的落点交给 [stay];解绑抛错时回报 `null`.
 */
private suspend fun detachAndReport(links: WishlistPhotoLinks, photoId: Long, stay: (Long?) -> Unit) {
    val sceneId = runCatching { links.detachFromScene(photoId) }.getOrNull()
    stay(sceneId)
}
