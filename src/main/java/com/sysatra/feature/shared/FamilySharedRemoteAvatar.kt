/*
 * Serializable description of a shared avatar: its share URL, optional blob crypto, a cache key,
 * and a face box kept as four flat doubles that default to zero.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.model.FaceBBoxDto
import kotlinx.serialization.Serializable

@Serializable
data class FamilySharedRemoteAvatar(
    val shareUrl: String,
    val crypto: BlobCryptoDto? = null,
    val bboxX: Double = 0.0,
    val bboxY: Double = 0.0,
    val bboxWidth: Double = 0.0,
    val bboxHeight: Double = 0.0,
    val cacheKey: String,
) {
    /**
     * Built anew from the four bbox fields on each read; having no backing field, it is left out
     * of serialization.
     */
    val bbox: FaceBBoxDto
        get() = FaceBBoxDto(bboxX, bboxY, bboxWidth, bboxHeight)
}
