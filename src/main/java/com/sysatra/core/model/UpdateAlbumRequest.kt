/*
 * Album update request; title, visibility and policies each default to null when omitted.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAlbumRequest(
    val title: String? = null,
    val visibility: String? = null,
    val policies: AlbumPoliciesDto? = null,
)
