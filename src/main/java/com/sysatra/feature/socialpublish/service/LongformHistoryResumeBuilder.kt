/*
 * Builds the data needed to resume a longform article draft from history by combining the draft
 * content with local photo records. The draft comes from the local draft store for local ids, or
 * from the network client otherwise. The code then recovers an ordered list of local media-id
 * refs. It tries the saved binding first, then asset-id matching, then saved perceptual hashes,
 * then the server's hashes, and persists any refs it infers. Records are loaded in ref order and
 * their hashes are saved for later recovery. The list item is refreshed with draft fields and
 * returned with a preview, a missing-photo count and editor prefs.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftLifecycle
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftContent
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LongformHistoryResumeBuilder @Inject constructor(
    private val client: ArticleDraftClient,
    private val database: SysaTraDatabase,
    private val bindingStore: LongformDraftLocalBindingStore,
    private val editorPrefsStore: LongformDraftEditorPrefsStore,
    private val localDraftStore: LongformLocalDraftStore
) {
    companion object {
        private const val TAG = "longform.image-diag"
        /**
         * Caps how many media ids inferOrderedRefs reads, and is passed to getPhashIndex as its
         * limit.
         */
        private const val SCAN_LIMIT = 4000
    }

    suspend fun buildPayload(draftToken: String): LongformHistoryResumePayload {
        // For non-local tokens, the list item is synthesized from the fetched response rather than
        // loaded separately.
        if (LongformLocalDraftID.isLocal(draftToken)) {
            return buildPayloadFromLocal(draftToken)
        }
        val kept = client.fetchDraftPublic(draftToken)
        return buildPayload(listItemFromDraft(kept), draft = kept)
    }

    suspend fun buildPayloadFromLocal(draftToken: String): LongformHistoryResumePayload {
        // A missing local draft is raised as an HTTP 404 error, so callers can treat it like a
        // missing server draft.
        val stored = localDraftStore.find(draftToken) ?: throw ArticleDraftError.Http(404, "local draft missing")
        val kept = LongformLocalDraftContent.response(stored)
        return buildPayload(LongformLocalDraftContent.listItem(stored), draft = kept)
    }

    suspend fun buildPayload(
        item: ArticleDraftListItem,
        draft: ArticleDraftResponse
    ): LongformHistoryResumePayload {
        logImagePool(draft.imagePool, source = "buildPayload-network")
        // Saved refs survive only if they parse as ids and still have a local row, so deleted
        // photos drop out here.
        var refs = resolvableRefs(bindingStore.load(item.token) ?: emptyList())
        Log.i(TAG, "bindingStore load token=${item.token.take(8)}… refs=${refs.size}")
        // Each fallback runs only when the previous step found nothing; inference is skipped
        // entirely when the draft has no images.
        if (refs.isEmpty() && draft.imagePool.isNotEmpty()) {
            refs = inferOrderedRefs(draft.imagePool)
            Log.i(TAG, "inferOrderedRefs result refs=${refs.size}")
            if (refs.isEmpty()) {
                refs = inferOrderedRefsByPhash(item.token)
                Log.i(TAG, "inferOrderedRefsByPhash result refs=${refs.size}")
                if (refs.isEmpty()) {
                    // Null server hashes become empty strings, which the hash matcher discards.
                    val serverPhashes = draft.imagePool.map { it.phash.orEmpty() }
                    refs = inferOrderedRefsByPhash(serverPhashes)
                    Log.i(TAG, "inferOrderedRefsByPhash(server) result refs=${refs.size}")
                }
            }
            // Persisting inferred refs lets the next resume take the binding path directly.
            if (refs.isNotEmpty()) {
                bindingStore.save(item.token, refs)
            }
        }
        val orderedRecords = recordsInDraftOrder(refs)
        if (refs.isNotEmpty()) {
            val recordsByMediaId = orderedRecords.associateBy { it.mediaId.toString() }
            // Hashes are saved in the same positions as refs; a ref with no loaded record stores
            // an empty string.
            val phashes = refs.map { ref -> recordsByMediaId[ref]?.pHash.orEmpty() }
            bindingStore.savePhashes(item.token, phashes)
        }
        // A blank place name becomes null in the preview snapshot, which is only built when the
        // draft has blocks.
        val place = draft.placeName?.trim().orEmpty()
        return LongformHistoryResumePayload(
            listItem = item.copy(
                title = draft.title.ifEmpty { item.title },
                revision = draft.revision,
                imageCount = draft.imagePool.size.takeIf { it > 0 } ?: item.imageCount,
                lifecycle = draft.lifecycle ?: item.lifecycle,
                composeURL = draft.composeURL.ifEmpty { item.composeURL },
                expiresAtISO = draft.expiresAtISO.ifEmpty { item.expiresAtISO }
            ),
            loadedDraft = draft,
            records = orderedRecords,
            orderedRefs = refs,
            previewSnapshot = if (draft.blocks.isNotEmpty()) {
                LongformDraftPreviewSnapshot(
                    draft.title,
                    draft.blocks,
                    draft.imagePool,
                    draft.targetPreset,
                    draft.token,
                    place.takeIf { it.isNotEmpty() }
                )
            } else {
                null
            },
            missingLocalPhotoCount = adjustedMissingLocal(refs, item.imageCount, draft.imagePool),
            articleStyle = editorPrefsStore.resolvedArticleStyle(
                item.token,
                draft.title.trim().ifEmpty { item.title }
            ),
            supplementaryValues = editorPrefsStore.load(item.token)?.supplementary().orEmpty()
        )
    }

    /**
     * Parsing trims the ref, but the original string is kept; entries such as "" or "abc" are
     * dropped, and order is preserved.
     */
    suspend fun resolvableRefs(refs: List<String>): List<String> {
        val dao = database.localAssetDao()
        return refs.filter { ref ->
            val id = ref.trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
            id != null && dao.getById(id) != null
        }
    }

    suspend fun inferOrderedRefs(
        imagePool: List<ArticleImageAsset>,
        scanLimit: Int = SCAN_LIMIT
    ): List<String> {
        if (imagePool.isEmpty()) return emptyList()
        // Duplicate asset ids in the pool collapse here, so the early exit counts distinct assets.
        val targetIds = imagePool.map { it.assetId }.toSet()
        val dao = database.localAssetDao()
        val mediaIds = dao.getAllMediaIds().take(scanLimit)
        val resolved = LinkedHashMap<String, String>(minOf(targetIds.size, mediaIds.size))
        for (mediaId in mediaIds) {
            val ref = mediaId.toString()
            val assetId = LongformArticleOrchestrator.assetIdForRef(ref)
            // When several media ids map to the same asset, the later one overwrites the earlier.
            if (assetId in targetIds) resolved[assetId] = ref
            if (resolved.size == targetIds.size) break
        }
        // The result follows pool order, unmatched assets are skipped, and a duplicated pool asset
        // yields its ref twice.
        return imagePool.mapNotNull { resolved[it.assetId] }
    }

    suspend fun inferOrderedRefsByPhash(
        draftToken: String,
        scanLimit: Int = SCAN_LIMIT
    ): List<String> {
        // With no saved hashes, the result is empty without touching the database.
        val savedPhashes = bindingStore.loadPhashes(draftToken) ?: return emptyList()
        return inferOrderedRefsByPhash(savedPhashes, scanLimit)
    }

    suspend fun inferOrderedRefsByPhash(
        phashes: List<String>,
        scanLimit: Int = SCAN_LIMIT
    ): List<String> {
        val wanted = phashes.map { it.trim() }.filter { it.isNotEmpty() }
        if (wanted.isEmpty()) return emptyList()
        val dao = database.localAssetDao()
        val rows = dao.getPhashIndex(scanLimit)
        val lookup = HashMap<String, String>(rows.size)
        for (row in rows) {
            val key = row.pHash?.trim().orEmpty()
            if (key.isEmpty()) continue
            // Keys are lowercased so matching ignores case, and putIfAbsent keeps the first row
            // for a repeated hash.
            lookup.putIfAbsent(key.lowercase(), row.mediaId.toString())
        }
        // Example: for wanted ["AB12", "ff00"], where only "ab12" is indexed to media id 7, the
        // result is ["7"].
        return wanted.mapNotNull { lookup[it.lowercase()] }
    }

    /** Follows the draft's original asset order, not local gallery/scan order. */
    private suspend fun recordsInDraftOrder(orderedRefs: List<String>): List<LocalAssetEntity> {
        if (orderedRefs.isEmpty()) return emptyList()
        val dao = database.localAssetDao()
        val records = orderedRefs.mapNotNull { ref ->
            ref.toLongOrNull()?.let { id -> dao.getById(id) }
        }
        val byId = records.associateBy { it.mediaId.toString() }
        // Mapping back through byId restores ref order and drops refs that are non-numeric or have
        // no row.
        return orderedRefs.mapNotNull { byId[it] }
    }

    private fun adjustedMissingLocal(refs: List<String>, imageCount: Int, imagePool: List<ArticleImageAsset>): Int {
        // Example: imageCount 5, pool size 3 and 2 refs give total 5 and 3 missing; 6 refs give 0
        // after clamping.
        val total = imageCount.coerceAtLeast(imagePool.size)
        return (total - refs.size).coerceAtLeast(0)
    }

    private fun listItemFromDraft(draft: ArticleDraftResponse) =
        ArticleDraftListItem(
            draft.token,
            draft.title,
            draft.revision,
            draft.imagePool.size,
            draft.lifecycle ?: ArticleDraftLifecycle.DRAFT.rawValue,
            draft.composeURL,
            draft.expiresAtISO,
            draft.expiresAtISO
        )

    private fun logImagePool(pool: List<ArticleImageAsset>, source: String) {
        // Counts images whose url is neither null nor empty.
        val withUrl = pool.count { !it.url.isNullOrEmpty() }
        Log.i(TAG, "imagePool from $source: total=${pool.size} hasURL=$withUrl")
    }
}
