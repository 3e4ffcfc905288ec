/*
 * Turns a memoir generation record into a seed that the longform editor can open directly, or into
 * a typed failure. request picks the path from the record's published draft token and id. The
 * local-first path seeds a local draft and reads it back from the local store. The hosted path
 * fetches the server draft first. Both paths then go through payload and buildPayload, which merge
 * the draft with the photo refs bound to its token, local asset rows and editor preferences.
 * Errors travel as the private Hosted and Built results and end up as Outcome.Failed; only an HTTP
 * 404 becomes DraftGone.
 */
package com.sysatra.feature.socialpublish.memoir.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.MemoirGenerationEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftLifecycle
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftContent
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftID
import com.sysatra.feature.socialpublish.memoir.domain.MemoirEditorEntry
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import com.sysatra.feature.socialpublish.service.LongformLocalDraftStore

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 回忆录 → 长文编辑器 交接。
 *
 * 本类产出可直接抬进长文编辑器的种子（[Outcome.Success.payload]）。装配沿用
 * [LongformLocalDraftContent.listItem] / [LongformLocalDraftContent.response]；
 * 本地优先入口先经 [MemoirLocalDraftSeeder.prepareEntry] 播种本地草稿。
 */
@Singleton
class MemoirDraftHandoff @Inject constructor(
    private val seeder: MemoirLocalDraftSeeder,
    private val localDraftStore: LongformLocalDraftStore,
    private val database: SysaTraDatabase,
    private val bindingStore: LongformDraftLocalBindingStore,
    private val editorPrefsStore: LongformDraftEditorPrefsStore,
    private val articleDraftClient: ArticleDraftClient,
) {

    /**
     * Public result of request: either a ready seed or one Failure.
     */
    sealed class Outcome {
        /** 已预置好可直接抬进长文编辑器的种子。 */
        data class Success(val payload: LongformHistoryResumePayload) : Outcome()

        data class Failed(val failure: Failure) : Outcome()
    }

    /**
     * Only two failure kinds exist, so callers can tell a deleted server draft apart from every
     * other problem.
     */
    sealed class Failure {
        /** 服务端草稿已不存在（404）。 */
        data object DraftGone : Failure()

        /** 网络 / 服务端暂不可用 / 本地种子丢失 —— 通用失败。 */
        data object Unavailable : Failure()
    }

    /**
     * 按 [MemoirEditorEntry.resolve] 分流：
     *  - [MemoirEditorEntry.LocalFirstDraft]：经 [MemoirLocalDraftSeeder.prepareEntry] 本地播种
     *    出 entry，装配种子，不首拉。
     *  - [MemoirEditorEntry.ResumeHostedDraft]：草稿已托管在服务端 → 首拉后装配。
     */
    suspend fun request(
        record: MemoirGenerationEntity,
        orderedRefs: List<String>,
        phashByRef: Map<String, String> = emptyMap(),
    ): Outcome = when (val request = MemoirEditorEntry.resolve(record.publishedDraftToken, record.id)) {
        is MemoirEditorEntry.LocalFirstDraft -> {
            // The seeder writes the local draft, and the list item built from it carries that
            // draft's token. payload then finds it through the local store.
            val item = LongformLocalDraftContent.listItem(
                seeder.prepareEntry(record, orderedRefs, phashByRef),
            )
            payload(item).toOutcome()
        }
        is MemoirEditorEntry.ResumeHostedDraft -> {
            // The list item is rebuilt from the fetched draft. Because its token is not local,
            // payload requests the draft from the server a second time before building the seed.
            when (val fetched = hostedDraft(request.token)) {
                is Hosted.Ok -> payload(hostedListItem(fetched.draft)).toOutcome()
                is Hosted.Err -> Outcome.Failed(fetched.failure)
            }
        }
    }

    /**
     * 装配种子：
     *  - 本地草稿（[LongformLocalDraftID.isLocal]）→ [LongformLocalDraftContent.response]（不首拉）；
     *  - 服务端草稿 → `fetchDraftPublic`。
     */
    private suspend fun payload(item: ArticleDraftListItem): Built = when (val local = localPayload(item)) {
        // A null here means one of two things: the token is not local, or the local store has no
        // draft for it.
        null -> {
            // A local token with no stored draft cannot be fetched from the server, so the seed
            // counts as lost and the result is Unavailable.
            if (LongformLocalDraftID.isLocal(item.token)) {
                Built.Err(Failure.Unavailable)
            } else {
                // Any exception from the fetch, not just HTTP errors, is mapped through failure.
                try {
                    val response = articleDraftClient.fetchDraftPublic(item.token)
                    Built.Ok(buildPayload(item, response))
                } catch (e: Exception) {
                    Built.Err(failure(e))
                }
            }
        }
        else -> Built.Ok(local)
    }

    /**
     * Returns null for any non-local token, so the server path handles it. For a local token it
     * builds the response from the stored draft without touching the network.
     */
    private suspend fun localPayload(item: ArticleDraftListItem): LongformHistoryResumePayload? = if (!LongformLocalDraftID.isLocal(item.token)) {
        null
    } else {
        localDraftStore.find(item.token)?.let { draft ->
            buildPayload(item, LongformLocalDraftContent.response(draft))
        }
    }

    private suspend fun hostedDraft(token: String): Hosted = try {
        Hosted.Ok(articleDraftClient.fetchDraftPublic(token))
    } catch (e: Exception) {
        Hosted.Err(failure(e))
    }

    private suspend fun buildPayload(
        item: ArticleDraftListItem,
        draft: ArticleDraftResponse,
    ): LongformHistoryResumePayload {
        // Keeps only the bound refs that still point at an existing local asset. The remaining
        // refs drive both the records and the missing-photo count.
        val refs = resolvableRefs(bindingStore.load(item.token).orEmpty())
        val refOrdered = recordsInDraftOrder(refs)
        // With no blocks there is nothing to preview, so the snapshot stays null. A place name
        // that is blank after trimming also becomes null.
        val snapshot = if (draft.blocks.isEmpty()) {
            null
        } else {
            LongformDraftPreviewSnapshot(
                title = draft.title,
                blocks = draft.blocks,
                imagePool = draft.imagePool,
                preset = draft.targetPreset,
                draftToken = draft.token,
                placeName = draft.placeName?.trim()?.ifEmpty { null },
            )
        }
        // The style title uses the trimmed draft title. A title made only of spaces falls back to
        // the list item's title, while the title copied into resolvedItem just below keeps those
        // spaces.
        val styleTitle = draft.title.trim().ifEmpty { item.title }
        // Server values take precedence, and the list item's values are used only where the draft
        // field is empty, null or, for imageCount, zero.
        val resolvedItem = item.copy(
            title = draft.title.ifEmpty { item.title },
            revision = draft.revision,
            imageCount = draft.imagePool.size.takeIf { it > 0 } ?: item.imageCount,
            lifecycle = draft.lifecycle ?: item.lifecycle,
            composeURL = draft.composeURL.ifEmpty { item.composeURL },
            expiresAtISO = draft.expiresAtISO.ifEmpty { item.expiresAtISO },
        )
        // Photos the editor must still obtain remotely: for example, item.imageCount 5, pool 3 and
        // 2 resolvable refs give max(5,3)-2 = 3. With 7 refs the result is clamped to 0.
        val remoteCount = maxOf(item.imageCount, draft.imagePool.size)
        val remoteBudget = maxOf(0, remoteCount - refs.size)
        return LongformHistoryResumePayload(
            listItem = resolvedItem,
            loadedDraft = draft,
            records = refOrdered,
            orderedRefs = refs,
            previewSnapshot = snapshot,
            missingLocalPhotoCount = remoteBudget,
            articleStyle = editorPrefsStore.resolvedArticleStyle(item.token, styleTitle),
            supplementaryValues = editorPrefsStore.load(item.token)?.supplementary().orEmpty(),
        )
    }

    /**
     * Builds a list item for a server draft that has no list entry. The image count takes
     * whichever is larger, the draft's pool or the number of bound refs, and a missing lifecycle
     * defaults to DRAFT.
     */
    private fun hostedListItem(draft: ArticleDraftResponse): ArticleDraftListItem {
        val refCount = bindingStore.load(draft.token)?.size ?: 0
        return ArticleDraftListItem(
            token = draft.token,
            title = draft.title,
            revision = draft.revision,
            imageCount = maxOf(draft.imagePool.size, refCount),
            lifecycle = draft.lifecycle ?: ArticleDraftLifecycle.DRAFT.rawValue,
            composeURL = draft.composeURL,
            expiresAtISO = draft.expiresAtISO,
            updatedAtISO = "",
        )
    }

    /**
     * Keeps order and duplicates. A ref is trimmed only for parsing and is stored unchanged.
     * Non-numeric refs and ids with no asset row are dropped.
     */
    private suspend fun resolvableRefs(refs: List<String>): List<String> {
        val dao = database.localAssetDao()
        val out = mutableListOf<String>()
        refs.forEach { ref ->
            val id = ref.trim().toLongOrNull()
            if (id != null && dao.getById(id) != null) {
                out += ref
            }
        }
        return out
    }

    /**
     * 按 draft 顺序把 refs 解析成 [LocalAssetEntity]，无法解析的 ref 跳过。
     */
    private suspend fun recordsInDraftOrder(orderedRefs: List<String>): List<LocalAssetEntity> {
        if (orderedRefs.isEmpty()) return emptyList()
        val dao = database.localAssetDao()
        // Rows are looked up by id but keyed by mediaId text, so a ref yields a record only when
        // its exact string equals that row's mediaId.
        val byMediaId = orderedRefs.mapNotNull { ref ->
            dao.getById(ref.toLongOrNull() ?: return@mapNotNull null)
        }.associateBy { it.mediaId.toString() }
        // Output follows ref order. A repeated ref yields the same entity again, and refs with no
        // match are skipped.
        return orderedRefs.mapNotNull { byMediaId[it] }
    }

    /**
     * Only ArticleDraftError.Http with status 404 means the draft is gone. Other HTTP codes and
     * every other exception become Unavailable.
     */
    private fun failure(error: Exception): Failure = if (error is ArticleDraftError.Http && error.statusCode == 404) {
        Failure.DraftGone
    } else {
        Failure.Unavailable
    }

    /**
     * Private result of the first server fetch on the hosted path.
     */
    private sealed class Hosted {
        data class Ok(val draft: ArticleDraftResponse) : Hosted()
        data class Err(val failure: Failure) : Hosted()
    }

    /**
     * Private result of seed assembly. toOutcome maps it one-to-one onto Outcome.
     */
    private sealed class Built {
        data class Ok(val payload: LongformHistoryResumePayload) : Built()
        data class Err(val failure: Failure) : Built()
    }

    private fun Built.toOutcome(): Outcome = when (this) {
        is Built.Ok -> Outcome.Success(payload)
        is Built.Err -> Outcome.Failed(failure)
    }
}
