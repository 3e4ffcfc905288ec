/*
 * Decides whether content joins the current draft or creates a new one. The draft must be
 * presented in preview, have an id and be editable. action turns that check into an Append or
 * CreateNew result. hasEditableCurrentDraft reads the same inputs from the draft store and the
 * fetched history session. noteLeftDraftEditor clears the store's current draft when the editor is
 * left.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore

object CurrentSocialDraftJoinPolicy {
    fun canJoinExistingDraft(
        isDraftPreviewPresented: Boolean,
        currentDraftId: String?,
        isCurrentDraftEditable: Boolean
    ): Boolean = isDraftPreviewPresented && currentDraftId != null && isCurrentDraftEditable

    fun action(
        currentDraftId: String?,
        isCurrentDraftEditable: Boolean = true,
        isDraftPreviewPresented: Boolean
    ): CurrentSocialDraftJoinAction {
        return if (canJoinExistingDraft(isDraftPreviewPresented, currentDraftId, isCurrentDraftEditable)) {
            // checkNotNull cannot throw here because canJoinExistingDraft already required a
            // non-null id.
            CurrentSocialDraftJoinAction.Append(checkNotNull(currentDraftId))
        } else {
            CurrentSocialDraftJoinAction.CreateNew
        }
    }

    suspend fun hasEditableCurrentDraft(
        store: CurrentSocialDraftStore,
        historyStore: CaptionGenerationHistoryStore
    ): Boolean {
        if (!store.isDraftPreviewPresented.value) return false
        val draftId = store.currentDraftId.value ?: return false
        val session = historyStore.fetchSession(draftId) ?: return false
        return SocialDraftEditingPolicy.isEditableDraft(session.deliverBatchIdRaw)
    }

    fun noteLeftDraftEditor(store: CurrentSocialDraftStore, leftSessionId: String?) {
        // A null leftSessionId clears unconditionally, while a different id leaves the current
        // draft untouched.
        if (leftSessionId == null || store.currentDraftId.value == leftSessionId) {
            store.clearCurrent()
        }
    }
}
