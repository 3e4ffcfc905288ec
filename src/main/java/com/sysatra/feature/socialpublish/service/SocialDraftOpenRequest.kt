/*
 * Carries the session, media selection and resume data for a request to open a social draft.
 */
package com.sysatra.feature.socialpublish.service

data class SocialDraftOpenRequest(
    val sessionId: String? = null,
    val mediaIds: List<Long>? = null,
    val resumePayload: CaptionPublishHistoryResumePayload? = null,
    val longformResume: LongformHistoryResumePayload? = null,
    val isNew: Boolean = false,
)
