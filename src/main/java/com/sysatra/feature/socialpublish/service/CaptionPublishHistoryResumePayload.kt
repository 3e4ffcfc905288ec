/*
 * Groups a session id, local asset records, ordered refs, target platform, optional caption state
 * and photo counts into one immutable value.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.SocialPlatform

/**
 * As a data class, its equals, hashCode and copy cover all ten constructor properties, so two
 * payloads are equal only when every field matches.
 */
data class CaptionPublishHistoryResumePayload(
    val sessionId: String,
    val records: List<LocalAssetEntity>,
    val orderedRefs: List<String>,
    val platform: SocialPlatform,
    val previewChannel: DraftPreviewChannel?,
    val personaId: String?,
    val finalCaptionText: String?,
    val missingPhotoCount: Int,
    val totalPhotoCount: Int,
    val isImageDeliveredResume: Boolean
)
