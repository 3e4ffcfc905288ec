/*
 * Serializable album policy bundle in which every section is nullable and defaults to null, so
 * absent JSON fields decode as null.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumPoliciesDto(
    val upload: AlbumUploadPolicyDto? = null,
    val original: AlbumOriginalPolicyDto? = null,
    val collaboration: AlbumCollaborationPolicyDto? = null,
    val privacy: AlbumPrivacyPolicyDto? = null,
    val notify: AlbumNotifyPolicyDto? = null,
)
