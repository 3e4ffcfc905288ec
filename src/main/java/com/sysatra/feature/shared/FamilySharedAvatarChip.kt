/*
 * Immutable value holding a chip label, an optional person id with server person ids, and optional
 * avatar image URL, crypto, face box and cache key.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.model.FaceBBoxDto

/**
 * Generated equality compares every field, so two chips that differ only in avatar fields are not
 * equal.
 */
data class FamilySharedAvatarChip(
    val personId: String?,
    val label: String,
    val serverPersonIds: Set<String> = emptySet(),
    val avatarShareImageUrl: String? = null,
    val avatarShareCrypto: BlobCryptoDto? = null,
    val avatarBBox: FaceBBoxDto? = null,
    val avatarCacheKey: String? = null
)
