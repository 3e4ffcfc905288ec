/*
 * Serializable record of one shared person, where a local alias may override the name sent by the
 * server.
 */
package com.sysatra.feature.shared

import kotlinx.serialization.Serializable

@Serializable
data class FamilySharedPersonEntry(
    val personId: String,
    val serverDisplayName: String,
    val localAlias: String? = null,
    val ownerDisplayName: String = "",
    val stillShared: Boolean = true,
    val avatar: FamilySharedRemoteAvatar? = null,
) {
    /**
     * An alias that is blank or only whitespace falls back to serverDisplayName.
     */
    val displayName: String
        get() = localAlias?.trim()?.takeIf { it.isNotEmpty() } ?: serverDisplayName
}
