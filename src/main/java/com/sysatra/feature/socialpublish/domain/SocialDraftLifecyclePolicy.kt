/*
 * Decides whether a lifecycle event on a draft clears the current-draft pointer, and hands the
 * choice of starting a new session after delivery to CaptionPublishSessionCyclePolicy.
 */
package com.sysatra.feature.socialpublish.domain

object SocialDraftLifecyclePolicy {
    fun shouldClearCurrentPointer(
        action: SocialDraftLifecycleAction,
        targetDraftId: String,
        currentDraftId: String?,
    ): Boolean {
        if (currentDraftId == null || currentDraftId != targetDraftId) return false
        // This when has no else branch, so a new action does not compile until it is handled here.
        return when (action) {
            SocialDraftLifecycleAction.DELETE,
            SocialDraftLifecycleAction.CLOSE_CURRENT,
            SocialDraftLifecycleAction.DELIVER_SUCCESS,
            -> true
        }
    }

    fun shouldStartNewSessionAfterDeliverSuccess(): Boolean =
        CaptionPublishSessionCyclePolicy.shouldStartNewSessionAfterDeliverSuccess()
}
