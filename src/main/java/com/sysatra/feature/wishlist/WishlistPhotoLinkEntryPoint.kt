/*
 * Hilt entry point that gives code outside injection the singleton WishlistPhotoLinks.
 */
package com.sysatra.feature.wishlist

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface WishlistPhotoLinkEntryPoint {
    fun photoLinks(): WishlistPhotoLinks
}
