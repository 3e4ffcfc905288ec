package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Picks how the editor opens a memoir draft: a published draft token resumes
 * the hosted draft, otherwise the record's local draft is opened.
 */
internal sealed class MemoirEditorEntry {
    /** Resume the hosted draft by its token. */
    data class ResumeHostedDraft(val token: String) : MemoirEditorEntry()

    /** Edit the record's local draft. */
    data class LocalFirstDraft(val localDraftId: String) : MemoirEditorEntry()

    companion object {
        fun resolve(
            publishedDraftToken: String?,
            recordId: String,
        ): MemoirEditorEntry {
            // Trimmed like in MemoirDraftGenreResolver, so a whitespace-only token opens the local
            // draft.
            val token = publishedDraftToken?.trim().orEmpty()
            return if (token.isEmpty()) {
                LocalFirstDraft(MemoirLocalDraftLink.localDraftId(recordId))
            } else {
                ResumeHostedDraft(token)
            }
        }
    }
}
