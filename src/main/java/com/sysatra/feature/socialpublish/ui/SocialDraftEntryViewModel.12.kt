package com.sysatra.feature.socialpublish.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverPasteboard
import com.sysatra.feature.socialpublish.delivery.SocialTargetAppLauncher
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchPolicy
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchRecord
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchTarget
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.SelectionCandidate
import com.sysatra.feature.socialpublish.service.SocialCaptionCopyPublishService
import com.sysatra.feature.socialpublish.service.SocialPublishCandidateAdapter
import com.sysatra.feature.socialpublish.service.refine.ClipEmbeddingSimilarity
import com.sysatra.feature.socialpublish.service.refine.DraftOrderedRefsUndoStack
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper
import com.sysatra.feature.socialpublish.service.weather.ContextBundleBuilder
import com.sysatra.feature.socialpublish.service.weather.SessionEnvironmentAnchor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class SocialDraftEntryViewModel(
    private val pasteboard: SocialDeliverPasteboard,
    private val contextBundleBuilder: ContextBundleBuilder,
    internal val captionHistoryStore: CaptionGenerationHistoryStore,
    private val copyPublishService: SocialCaptionCopyPublishService,
    internal val currentSocialDraftStore: CurrentSocialDraftStore,
    internal val _state: MutableStateFlow<SocialDraftEntryUiState>,
) : ViewModel() {

    private var weatherContextEligible: Boolean = false
    internal var currentDraftId: String = ""
    private lateinit var currentBatchId: String
    private lateinit var photoPoolUndoStack: DraftOrderedRefsUndoStack
    private var batchReviewType: String? = null

    fun requestTimelineSupplementSearch(): SocialDraftSupplementSearchTarget {
        val s = _state.value
        // The handoff is started with the current photo count before the search target is
        // resolved.
        currentSocialDraftStore.beginTimelinePhotoPickHandoff(currentDraftId, s.orderedRefs.size)
        // Each digest gives one query: subjectAffinity and sceneSummary joined by a space, with
        // empty parts dropped. For example, "cat" and "" give "cat". A digest with both parts
        // empty gives no query.
        val digestKeywords = s.captionContext.digests.mapNotNull { d ->
            listOf(d.subjectAffinity, d.sceneSummary)
                .filter(String::isNotEmpty)
                .joinToString(" ")
                .ifEmpty { null }
        }
        return SocialDraftSupplementSearchPolicy.resolve(
            restaurantShopName = s.restaurantShopName,
            keyFactTemplateId = s.keyFactTemplateId,
            currentRecords = s.records.map { r ->
                SocialDraftSupplementSearchRecord(
                    dateTakenMillis = r.dateTakenMillis,
                    latitude = r.latitude,
                    longitude = r.longitude,
                )
            },
            fallbackKeywordQueries = digestKeywords,
        )
    }

    /** records 中 ref 对应条目的 Uri；ref 无效、未找到或解析失败时返回 null。 */
    fun imageUriForRef(ref: String): Uri? {
        // Refs are decimal mediaIds, so a non-numeric ref returns null. A parse failure also
        // yields null instead of throwing.
        val mediaId = ref.toLongOrNull() ?: return null
        return _state.value.records.firstOrNull { it.mediaId == mediaId }?.uri?.let { u ->
            runCatching { Uri.parse(u) }.getOrNull()
        }
    }

    /** 投递完成后以新的 draftId/batchId 开始新会话。 */
    private suspend fun startNewCaptionSessionAfterDeliver(orderedRefs: List<String>) {
        // New ids are assigned before ensureSession so the history session is keyed by the new
        // draft.
        currentDraftId = UUID.randomUUID().toString()
        currentBatchId = UUID.randomUUID().toString()
        captionHistoryStore.ensureSession(
            draftId = currentDraftId,
            orderedRefs = orderedRefs,
            personaId = _state.value.selectedPersonaId,
        )
    }

    fun copyTitle(caption: SocialDeliverCaption, platform: SocialPlatform): Boolean =
        pasteboard.copy(SocialDeliverPasteboard.CopyKind.TITLE, caption, platform)

    fun copyBody(caption: SocialDeliverCaption, platform: SocialPlatform): Boolean {
        val ok = pasteboard.copy(SocialDeliverPasteboard.CopyKind.BODY, caption, platform)
        if (ok) {
            // Publishing runs only after a successful body copy, and this method returns without
            // waiting for it. Title copies never publish.
            viewModelScope.launch {
                copyPublishService.publishOnBodyCopy(
                    draftId = currentDraftId,
                    platform = platform,
                    body = caption.defaultPasteboardText(platform),
                    deliveredRefs = _state.value.orderedRefs,
                    personaId = _state.value.selectedPersonaId,
                )
            }
        }
        return ok
    }

    fun copyHashtags(hashtags: List<String>): Boolean = pasteboard.copyHashtags(hashtags)

    fun openTargetApp(platform: SocialPlatform, context: Context): Boolean =
        SocialTargetAppLauncher.open(context, platform)

    internal fun weatherGateSnapshot(): WeatherGateSnapshot {
        val s = _state.value
        return WeatherGateSnapshot(
            s.useWeatherInCopy,
            weatherContextEligible,
            s.weatherLoadState,
        )
    }

    private companion object

    fun poiAnchorCoordinates(): Pair<Double?, Double?> {
        val anchor = environmentAnchor()
        // Both coordinates are null when there is no anchor.
        return anchor?.latitude to anchor?.longitude
    }

    /**
     * This is the union of all collapsed groups. A ref that appears in several groups appears
     * once.
     */
    private fun foldedRefsSet(): Set<String> = _state.value.collapsedGroups.values.flatten().toSet()

    /** push 当前 orderedRefs/分组/托底 pin + undoStack.canUndo。 */
    private fun pushPhotoPoolUndo() {
        val s = _state.value
        // photoPoolUndoStack is lateinit and must be assigned before this runs, or the access
        // throws.
        photoPoolUndoStack.push(
            orderedRefs = s.orderedRefs,
            collapsedGroups = s.collapsedGroups.entries.map { SimilarPhotoGrouper.Group(it.key, it.value) },
            pinnedRefs = s.draftPoolPinnedRefs,
        )
        // canUndo is copied into state after each push so the UI can enable undo.
        _state.update { it.copy(canUndoPhotoPool = photoPoolUndoStack.canUndo) }
    }

    /** 将照片池快照（顺序、分组、pin）恢复到 state。 */
    internal fun applyPhotoPoolSnapshot(
        orderedRefs: List<String>,
        collapsedGroups: List<SimilarPhotoGrouper.Group>,
        pinnedDraftPoolRefs: Set<String>,
        platform: SocialPlatform,
    ) {
        // The state is read here, before the launch, and the coroutine writes that copy back with
        // only the three pool fields replaced.
        val value = _state.value
        viewModelScope.launch {
            _state.value = value.copy(
                orderedRefs = orderedRefs,
                collapsedGroups = collapsedGroups.associate { it.id to it.refs },
                draftPoolPinnedRefs = pinnedDraftPoolRefs,
            )
        }
    }

    internal fun buildSelectionCandidates(): List<SelectionCandidate> =
        SocialPublishCandidateAdapter.extractedItems(_state.value.records).map { item ->
            val assetId = item.ref
            SelectionCandidate(
                assetId = assetId,
                dayBucketId = item.groupId,
                aesthetic = item.extracted.features.aestheticScore,
                hasFaces = item.extracted.faceCount > 0,
                isDark = item.extracted.features.aestheticScore < 0.35,
                category = item.extracted.features.subjectAffinity,
                freshnessDays = item.freshnessDays,
            )
        }

    internal fun buildClipVectors(): Map<String, FloatArray> {
        // Keys are mediaId as a decimal string so they match refs. If a mediaId repeats, the last
        // record wins.
        val byId = _state.value.records.associateBy { it.mediaId.toString() }
        // The result follows orderedRefs. Refs with no record, no embedding or undecodable bytes
        // are left out, so the map can be smaller than orderedRefs.
        return _state.value.orderedRefs.mapNotNull { ref ->
            val e = byId[ref] ?: return@mapNotNull null
            val bytes = e.clipEmbedding ?: return@mapNotNull null
            val vec = ClipEmbeddingSimilarity.bytesToFloatArray(bytes) ?: return@mapNotNull null
            ref to vec
        }.toMap()
    }

    /** 环境 anchor：由 [ContextBundleBuilder.buildSync] 计算，同时刷新天气上下文资格。 */
    private fun environmentAnchor(): SessionEnvironmentAnchor? {
        // Each call recomputes the bundle and also overwrites weatherContextEligible as a side
        // effect.
        val snapshots = contextBundleBuilder.recordSnapshots(_state.value.records)
        val result = contextBundleBuilder.buildSync(
            orderedRefs = _state.value.orderedRefs,
            records = snapshots,
            sessionFamily = batchReviewType,
        )
        // weatherGateSnapshot reads this cached flag, so it is only as fresh as the last
        // environmentAnchor call. It stays false until one runs.
        weatherContextEligible = result.includesWeatherInPrompt
        return result.anchor
    }
}
