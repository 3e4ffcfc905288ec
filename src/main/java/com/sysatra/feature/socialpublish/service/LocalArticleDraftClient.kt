/*
 * Reads and patches article drafts held in the local store and returns the same response shape for
 * both. A token with no stored draft fails with Http 404. A patch applies only when the caller's
 * revision equals the stored one; it then raises the revision by one, stamps the update time,
 * upserts and returns the new state.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftContent
import com.sysatra.feature.socialpublish.domain.PatchArticleDraftRequest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LocalArticleDraftClient @Inject constructor(
    private val store: LongformLocalDraftStore
) {
    fun fetchDraftPublic(draftToken: String): ArticleDraftResponse {
        val draft = store.find(draftToken)
            ?: throw ArticleDraftError.Http(404, "local draft not found")
        return LongformLocalDraftContent.response(draft)
    }

    @Throws(ArticleDraftError.Http::class, ArticleDraftError.RevisionConflict::class)
    fun patchDraftPublic(draftToken: String, body: PatchArticleDraftRequest, revision: Long): ArticleDraftResponse {
        val draft = store.find(draftToken)
            ?: throw ArticleDraftError.Http(404, "local draft not found")
        // If the stored revision is 3 and the caller sends 3, the draft is saved as 4; another
        // caller still holding 3 then gets RevisionConflict.
        if (revision != draft.revision) throw ArticleDraftError.RevisionConflict

        // Blocks are always replaced, while a null title or target length keeps the old value. A
        // place name that is blank after trimming keeps the old name, so a patch cannot clear it.
        val updated = draft.copy(
            title = body.title ?: draft.title,
            blocks = body.blocks,
            placeName = body.placeName?.trim()?.takeIf { it.isNotEmpty() } ?: draft.placeName,
            targetTextLength = body.targetTextLength ?: draft.targetTextLength,
            revision = draft.revision + 1,
            updatedAtMillis = System.currentTimeMillis()
        )
        store.upsert(updated)
        return LongformLocalDraftContent.response(updated)
    }
}
