/*
 * Sorts article drafts into memoir or longform. memoirDraftIds gathers every identifier that marks
 * a memoir draft from the generation records and local drafts. genre then checks a single token
 * against that set, so callers can build the set once and reuse it for each draft.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.core.database.MemoirGenerationEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.LongformLocalDraft

internal object MemoirDraftGenreResolver {
    fun memoirDraftIds(
        records: List<MemoirGenerationEntity>,
        localDrafts: List<LongformLocalDraft> = emptyList(),
    ): Set<String> {
        val recordIds = records.map { it.id }.toSet()
        return buildSet {
            records.forEach { record ->
                (record.publishedDraftToken?.trim().orEmpty()).takeIf { it.isNotEmpty() }?.let { add(it) }
                add(MemoirLocalDraftLink.localDraftId(record.id))
            }
            localDrafts.forEach { draft ->
                val token = draft.materializedDraftToken?.trim().orEmpty()
                // Blank tokens are skipped, so an empty string never enters the set.
                if (token.isEmpty()) return@forEach
                val recordId = MemoirLocalDraftLink.recordId(draft.localDraftId) ?: return@forEach
                // A local draft counts only if its id maps back to one of the given records;
                // unlinked drafts add nothing.
                if (recordId in recordIds) add(token)
            }
        }
    }

    fun genre(
        draftToken: String?,
        memoirDraftTokens: Set<String>,
    ): ArticleDraftGenre {
        val token = draftToken?.trim().orEmpty()
        // Because of trimming, " t1 " matches a stored "t1", while a null or blank token is always
        // LONGFORM.
        return if (token.isNotEmpty() && token in memoirDraftTokens) {
            ArticleDraftGenre.MEMOIR
        } else {
            ArticleDraftGenre.LONGFORM
        }
    }
}
