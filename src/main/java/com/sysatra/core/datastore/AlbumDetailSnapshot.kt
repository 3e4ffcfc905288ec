/*
 * Holds a serializable record of one album's details, such as title, visibility, photo count,
 * sharing flags and the caller's role, stamped with the epoch-millisecond time it was saved.
 */
package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumAudienceSummary
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults may be missing from the encoded data
 * and then decode to those defaults. Those without defaults must be present, or decoding fails.
 */
@Serializable
data class AlbumDetailSnapshot(
    val albumId: String,
    val title: String,
    val type: String,
    val visibility: String,
    val photoCount: Int,
    val createdByCurrentUser: Boolean,
    val canContribute: Boolean?,
    val myRole: String?,
    val savedAtEpochMillis: Long,
    val hasSharingAudience: Boolean = false,
    val sharedWithFamily: Boolean = false,
    val ownUploadFingerprints: Map<String, String> = emptyMap(),
    val includeVideo: Boolean? = null,
    val includeLiveMotion: Boolean? = null,
    val originalMode: String? = null,
    val ownerDisplayName: String? = null,
    val audienceSummary: AlbumAudienceSummary? = null,
    val showContributorNames: Boolean? = null,
)
