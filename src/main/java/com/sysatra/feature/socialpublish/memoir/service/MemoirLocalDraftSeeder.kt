/*
 * Turns a stored memoir generation record into a local long-form draft and saves it through the
 * draft store, and can also record the ordered asset refs and their phashes in the binding store.
 * The draft id is derived from the record id, so seeding the same record again updates one draft
 * instead of adding another. prepareEntry runs seed first and then writes the bindings, while
 * contentResponse maps a saved draft to its preview.
 */
package com.sysatra.feature.socialpublish.memoir.service

import com.sysatra.core.database.MemoirGenerationEntity
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformLocalDraft
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftContent
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirLocalDraftLink
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformLocalDraftStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 回忆录生成结果落地为本地长文草稿（复用既有 LongformLocalDraftStore）。
 */
@Singleton
class MemoirLocalDraftSeeder @Inject constructor(
    private val localDraftStore: LongformLocalDraftStore,
    private val bindingStore: LongformDraftLocalBindingStore,
    private val generationStore: MemoirGenerationStore
) {
    /**
     * Unknown keys in stored block JSON are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 把一条回忆录落地为本地草稿；同一 generation 重复落地覆盖同一草稿。
     * @param orderedRefs 引用顺序，不传则回退 generationStore.decodeRefs。
     * @return 落地后的草稿（写入的就是它）。
     */
    fun seed(
        record: MemoirGenerationEntity,
        orderedRefs: List<String>? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): LongformLocalDraft {
        val draftId = MemoirLocalDraftLink.localDraftId(record.id)
        val refs = orderedRefs ?: generationStore.decodeRefs(record)
        val blocks = decodeBlocks(record.blocksJson)
        // A preset that isn't an integer string, such as a blank one, falls back to a target
        // length of 1500.
        val target = record.lengthPreset.toIntOrNull() ?: 1500
        val existing = localDraftStore.find(draftId)
        // Reusing the stored draft keeps its creation time, its revision and any fields not
        // overwritten below.
        val builder = existing ?: LongformLocalDraft(
            localDraftId = draftId,
            createdAtMillis = nowMillis,
            updatedAtMillis = nowMillis
        )
        val draft = builder.copy(
            title = record.title,
            blocks = blocks,
            orderedRefs = refs,
            targetTextLength = target,
            targetPreset = record.style.ifBlank { "douban" }
        )
        // A new draft is saved with its default revision. An existing draft gets revision + 1 and
        // a fresh update time only when its content differs, so an identical re-seed of revision 3
        // stays at 3.
        val toSave = if (existing != null && contentChanged(existing, draft)) {
            draft.copy(revision = existing.revision + 1, updatedAtMillis = nowMillis)
        } else {
            draft
        }
        localDraftStore.upsert(toSave)
        return toSave
    }

    /**
     * seed 草稿 + 把 orderedRefs 与对应 phash 绑到该草稿。
     * @param phashByRef assetRef→phash 映射（缺失的引用存空串）。
     */
    fun prepareEntry(
        record: MemoirGenerationEntity,
        orderedRefs: List<String>,
        phashByRef: Map<String, String> = emptyMap(),
        nowMillis: Long = System.currentTimeMillis()
    ): LongformLocalDraft {
        val draft = seed(record, orderedRefs, nowMillis)
        // 写入 binding + 与引用顺序一一对应的 phash。
        bindingStore.save(draft.localDraftId, orderedRefs)
        // Phashes line up by index with orderedRefs, and a ref missing from the map is stored as
        // an empty string.
        bindingStore.savePhashes(draft.localDraftId, orderedRefs.map { phashByRef[it].orEmpty() })
        return draft
    }

    /** 落地草稿对应的预览内容。 */
    fun contentResponse(draft: LongformLocalDraft): ArticleDraftResponse =
        LongformLocalDraftContent.response(draft)

    /**
     * Malformed JSON, or JSON that isn't a block list, yields an empty list rather than an
     * exception.
     */
    private fun decodeBlocks(blocksJson: String): List<ArticleBlock> =
        runCatching { json.decodeFromString(ListSerializer(ArticleBlock.serializer()), blocksJson) }
            .getOrDefault(emptyList())

    /** 仅当标题/blocks/顺序/预设/字数变化时才递增 revision。 */
    private fun contentChanged(old: LongformLocalDraft, new: LongformLocalDraft): Boolean =
        old.title != new.title || old.blocks != new.blocks || old.orderedRefs != new.orderedRefs ||
            old.targetPreset != new.targetPreset || old.targetTextLength != new.targetTextLength
}
