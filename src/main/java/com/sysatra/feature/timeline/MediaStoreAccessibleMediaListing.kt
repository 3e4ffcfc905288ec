/*
 * Adapts MediaStoreRepository to AccessibleMediaListing as a singleton: listAll returns the result
 * of loadPhotos.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.AccessibleMediaListing

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaStoreAccessibleMediaListing @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
) : AccessibleMediaListing {
    override fun listAll(): List<MediaPhotoItem> = mediaStoreRepository.loadPhotos()
}
