/*
 * Runs a server-side long-form memoir job for a set of photo refs without a draft token. It
 * encodes every photo inline, builds a caption batch context and a memoir context, creates the
 * job, saves a recovery record, signals that assets are ready, then polls until the job reaches a
 * terminal state. If creation returns a conflict, it may attach to an already active draft-less
 * job instead. The saved record lets a later call resume polling or collect a finished result. The
 * record is cleared after any poll returns, when resume sees a terminal status, or on cancel.
 */
package com.sysatra.feature.socialpublish.memoir.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.PhotoCaptionFacts
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCreateConflictClassifier
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobArtifactSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirSelfPresence
import com.sysatra.feature.socialpublish.memoir.domain.memoirPhotoMetadata
import com.sysatra.feature.socialpublish.service.CaptionJobImageSlot
import com.sysatra.feature.socialpublish.service.CloudVisionImageEncoder
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformJobCreateRequest
import com.sysatra.feature.socialpublish.service.LongformJobPollResult
import com.sysatra.feature.socialpublish.service.LongformJobRecoveryStore
import com.sysatra.feature.socialpublish.service.LongformMemoirContext
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionError
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 还原录无草稿长文任务编排：创建→轮询→recovery 清理。
 */
@Singleton
class MemoirLongformOrchestrator @Inject constructor(
    private val captionClient: SocialCaptionClient,
    private val cloudVisionImageEncoder: CloudVisionImageEncoder,
    private val recoveryStore: LongformJobRecoveryStore,
) {

    /**
     * Per-ref maps are looked up by the ref string; a ref missing from placeByRef or
     * selfPresenceByRef passes null for that part of the photo metadata.
     */
    data class Input(
        val orderedRefs: List<String>,
        val narrativeText: String,
        val topic: String,
        val targetTextLength: Int,
        val targetPreset: String,
        val isFirstFree: Boolean,
        val requestId: String,
        val styleAuthorId: String?,
        val styleWorkId: String?,
        val previousTitles: List<String>,
        val placeByRef: Map<String, String> = emptyMap(),
        val selfPresenceByRef: Map<String, MemoirSelfPresence> = emptyMap(),
    )

    /**
     * orderedRefs holds the refs actually used: either the non-blank input refs or the refs kept
     * in the recovery record.
     */
    data class Result(
        val jobId: String,
        val variants: List<LongformGenerateVariant>,
        val orderedRefs: List<String>,
        val creditsCharged: Int,
    )

    /**
     * vlCompleted and vlTotal stay 0 unless a server poll supplies them; serverPhase carries the
     * server's phase string as is.
     */
    data class Progress(
        val phase: Phase,
        val message: String,
        val serverPhase: String? = null,
        val progressPercent: Double? = null,
        val vlCompleted: Int = 0,
        val vlTotal: Int = 0,
    ) {
        enum class Phase { GENERATING, DONE }
    }

    /**
     * Throws ArticleDraftError.Unauthorized for a blank token. Throws Transport when no non-blank
     * ref remains, the narrative is blank or any photo fails to encode. Conflict and job failures
     * surface as SocialCaptionError.
     */
    suspend fun runMemoirNoDraft(
        input: Input,
        authToken: String,
        onProgress: ((Progress) -> Unit)? = null,
    ): Result {
        if (authToken.isBlank()) throw ArticleDraftError.Unauthorized
        // Blank refs are dropped before counting, so ["a", "", "b"] yields two refs with photo
        // indexes 1 and 2, and credits are computed for 2 images.
        val orderedRefs = input.orderedRefs.filter { it.isNotBlank() }
        if (orderedRefs.isEmpty() || input.narrativeText.isBlank()) {
            throw ArticleDraftError.Transport
        }
        val assetIds = orderedRefs.map { LongformArticleOrchestrator.assetIdForRef(it) }
        val jobCredits = MemoirJobArtifactSpec.expectedCredits(input.isFirstFree, orderedRefs.size)
        // Encoding runs before any network call, so one unreadable photo aborts the run before a
        // job is created or charged.
        val inlineSlots = noDraftInlineSlots(orderedRefs)
            ?: throw ArticleDraftError.Transport

        // This fresh UUID only becomes the caption batch id; the job's own requestId comes from
        // input.requestId.
        val requestId = UUID.randomUUID().toString()
        val captionContext = PhotoBatchCaptionContext(
            batchId = requestId,
            photoCount = orderedRefs.size,
            vlPhotoCount = 0,
            photos = orderedRefs.mapIndexed { index, ref ->
                PhotoCaptionFacts(
                    index = index + 1,
                    assetRef = ref,
                    visionSource = "client_skip",
                    metadata = memoirPhotoMetadata(
                        input.placeByRef[ref],
                        input.selfPresenceByRef[ref],
                    ),
                )
            },
            batchHints = emptyList(),
            topic = input.topic,
            publishContextLines = emptyList(),
        )

        // The memoir context carries the narrative, style ids and earlier titles that the
        // server-side generation receives alongside the photos.
        val memoir = LongformMemoirContext(
            narrativeText = input.narrativeText,
            styleAuthorId = input.styleAuthorId,
            styleWorkId = input.styleWorkId,
            previousTitles = input.previousTitles,
        )
        // An empty draftToken marks the job as draft-less. The conflict path and resume both check
        // for this emptiness before touching a job.
        val job = LongformJobCreateRequest(
            draftToken = "",
            orderedAssetRefs = orderedRefs,
            assetIds = assetIds,
            imageCount = orderedRefs.size,
            expectedCredits = jobCredits,
            targetTextLength = input.targetTextLength,
            targetPreset = input.targetPreset,
            topic = input.topic,
            imageSlots = inlineSlots,
            batchContext = captionContext,
            memoir = memoir,
            requestId = input.requestId,
        )

        // The first progress report is sent before the create call, with server phase "charge".
        onProgress?.invoke(Progress(Progress.Phase.GENERATING, "", serverPhase = "charge"))
        val jobId = try {
            captionClient.createLongformJob(job, authToken)
        } catch (conflict: SocialCaptionError.JobConflict) {
            // A conflict classified as first-generation-already-used is rethrown at once, without
            // looking for an active job.
            if (MemoirCreateConflictClassifier.isFirstGenerationUsedConflict(conflict.body)) {
                throw conflict
            }
            // Only an active job with an empty draft token is adopted; otherwise the original
            // conflict propagates. This path goes straight to polling, without saving a recovery
            // record or sending the assets-ready signal.
            val active = captionClient.fetchActiveLongformJobIfPresent(authToken) ?: throw conflict
            if (active.draftToken.isNotEmpty()) throw conflict
            // Only the first 8 characters of the job id are logged.
            Log.i(TAG, "memoirNoDraft resume active job=${active.jobId.take(8)}")
            return pollUntilDone(
                jobId = active.jobId,
                orderedRefs = orderedRefs,
                authToken = authToken,
                onProgress = onProgress,
            )
        }

        // The record is saved after creation succeeds and before the ready signal, so a later
        // resume call can find the job once it exists. The fingerprint combines the empty draft
        // token, target length, preset and refs.
        recoveryStore.save(
            LongformJobRecoveryStore.PendingRecord(
                jobId = jobId,
                draftToken = "",
                fingerprint = LongformJobRecoveryStore.fingerprint(
                    draftToken = "",
                    targetTextLength = input.targetTextLength,
                    targetPreset = input.targetPreset,
                    orderedRefs = orderedRefs,
                ),
                orderedRefs = orderedRefs,
                targetTextLength = input.targetTextLength,
                targetPreset = input.targetPreset,
                topic = input.topic,
            ),
        )
        captionClient.signalLongformJobAssetsReady(jobId, authToken)
        return pollUntilDone(
            jobId = jobId,
            orderedRefs = orderedRefs,
            authToken = authToken,
            onProgress = onProgress,
        )
    }

    /**
     * Returns null for a blank token, for no saved record, for a record with a non-empty draft
     * token, or when fetching the job throws or yields null. In those cases the record, if any,
     * stays in the store.
     */
    suspend fun resumeMemoirNoDraftIfPresent(
        fallbackOrderedRefs: List<String>,
        authToken: String,
        onProgress: ((Progress) -> Unit)? = null,
    ): Result? {
        if (authToken.isBlank()) return null
        val record = recoveryStore.load() ?: return null
        if (record.draftToken.isNotEmpty()) return null

        val snapshot = runCatching {
            captionClient.fetchLongformJob(record.jobId, authToken)
        }.getOrNull() ?: return null

        // The record's refs take priority; fallbackOrderedRefs is used only when the record stored
        // an empty list.
        val orderedRefs = record.orderedRefs.ifEmpty { fallbackOrderedRefs }
        when (snapshot.status) {
            "queued", "running", "awaiting_assets" -> {
                // In-progress statuses continue polling, and polling clears the record when it
                // returns.
                return pollUntilDone(
                    jobId = record.jobId,
                    orderedRefs = orderedRefs,
                    authToken = authToken,
                    onProgress = onProgress,
                )
            }

            "succeeded", "failed", "deleted" -> {
                // Terminal statuses clear the record first. A failed or deleted job, or a
                // succeeded job with no variants, then returns null instead of throwing.
                recoveryStore.clear()
                if (snapshot.status != "succeeded") return null
                val variants = snapshot.result?.variants.orEmpty()
                if (variants.isEmpty()) return null
                // Deleting the finished server job is best effort; any failure is swallowed and
                // the result is still returned.
                runCatching { captionClient.deleteLongformJob(record.jobId, authToken) }
                onProgress?.invoke(
                    Progress(Progress.Phase.DONE, "", serverPhase = "done", progressPercent = 100.0),
                )
                val assetIds = orderedRefs.map { LongformArticleOrchestrator.assetIdForRef(it) }
                val normalized = MemoirJobArtifactSpec.normalizeVariants(variants, assetIds)
                return Result(
                    jobId = record.jobId,
                    variants = normalized,
                    orderedRefs = orderedRefs,
                    creditsCharged = snapshot.creditsCharged,
                )
            }

            else -> return null
        }
    }

    /**
     * Blank token or job id returns without clearing the record. Otherwise delete errors are
     * swallowed and the record is cleared either way.
     */
    suspend fun cancelPendingJob(jobId: String, authToken: String) {
        if (authToken.isBlank() || jobId.isBlank()) return
        runCatching { captionClient.deleteLongformJob(jobId, authToken) }
        recoveryStore.clear()
    }

    /**
     * Shared by create, conflict-resume and recovery-resume. Exceptions thrown by the poll itself
     * propagate before the record is cleared.
     */
    private suspend fun pollUntilDone(
        jobId: String,
        orderedRefs: List<String>,
        authToken: String,
        onProgress: ((Progress) -> Unit)?,
    ): Result {
        val final = captionClient.pollLongformJobUntilTerminal(
            jobId = jobId,
            token = authToken,
            onUpdate = { poll ->
                onProgress?.invoke(poll.toMemoirProgress())
            },
        )
        // The record is cleared for every terminal status, before success is checked, so a failed
        // job is never resumed again.
        recoveryStore.clear()
        if (final.status != "succeeded") {
            // A missing error gives code "" and message "failed".
            throw SocialCaptionError.JobFailed(
                code = final.error?.code.orEmpty(),
                message = final.error?.message ?: "failed",
            )
        }
        val variants = final.result?.variants.orEmpty()
        // A succeeded job with no variants is treated as a transport failure.
        if (variants.isEmpty()) throw ArticleDraftError.Transport
        val assetIds = orderedRefs.map { LongformArticleOrchestrator.assetIdForRef(it) }
        // Variants are normalized against asset ids derived from the same ordered refs that were
        // sent, so image references line up with the photo order.
        val normalized = MemoirJobArtifactSpec.normalizeVariants(variants, assetIds)
        return Result(
            jobId = jobId,
            variants = normalized,
            orderedRefs = orderedRefs,
            creditsCharged = final.creditsCharged,
        )
    }

    /**
     * Only status "succeeded" maps to DONE; every other status, including "failed", reports
     * GENERATING.
     */
    private fun LongformJobPollResult.toMemoirProgress(): Progress =
        Progress(
            phase = when (status) {
                "succeeded" -> Progress.Phase.DONE
                else -> Progress.Phase.GENERATING
            },
            message = "",
            serverPhase = phase,
            progressPercent = progressPercent,
            vlCompleted = vlCompleted,
            vlTotal = vlTotal,
        )

    // Any photo that fails to encode aborts the whole batch with null.
    private suspend fun noDraftInlineSlots(refs: List<String>): List<CaptionJobImageSlot>? =
        buildList {
            // Slot indexes are 1-based, matching PhotoCaptionFacts.index. The return inside
            // buildList exits the whole function, so any slots built so far are discarded.
            for ((index, ref) in refs.withIndex()) {
                val encoded = cloudVisionImageEncoder.encodeJPEG(ref) ?: return null
                add(
                    CaptionJobImageSlot(
                        assetRef = ref,
                        index = index + 1,
                        imageSHA256 = encoded.imageSHA256,
                        base64JPEG = encoded.base64JPEG,
                    ),
                )
            }
        }

    companion object {
        /**
         * Tag used for the resume log line.
         */
        private const val TAG = "memoir.longform"
    }
}
