/*
 * Drives longform article generation from local photos. It creates or reloads a server draft,
 * submits a caption job with one slot per photo, uploads display JPEGs into the draft's image
 * pool, polls the job until it ends, and returns the refreshed draft with its generated variants.
 * run and regenerate prepare the draft and both hand off to runJob. A pending record in
 * recoveryStore lets an identical resubmission that hits a job conflict resume polling instead of
 * failing. A per-ref vision cache decides whether image bytes are sent, and applyVariant later
 * writes the chosen variant back into the draft.
 */
package com.sysatra.feature.socialpublish.service

import android.graphics.BitmapFactory
import android.util.Log
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ArticleImageUploadCompleteRequest
import com.sysatra.feature.socialpublish.domain.ArticleImageUploadInitRequest
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftRequest
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleRunInput
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.domain.PatchArticleDraftRequest
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no mutable state of its own; the recovery record and the vision cache live in the injected
 * stores, so concurrent runs share them.
 */
@Singleton
class LongformArticleOrchestrator @Inject constructor(
    private val client: ArticleDraftClient,
    private val captionClient: SocialCaptionClient,
    private val batchContextBuilder: LongformBatchContextBuilder,
    private val shareImageExporter: ShareImageExporter,
    private val plainBlobUploadClient: PlainBlobUploadClient,
    private val cloudVisionImageEncoder: CloudVisionImageEncoder,
    private val photoVisionPerRefCacheStore: PhotoVisionPerRefCacheStore,
    private val recoveryStore: LongformJobRecoveryStore,
) {
    /**
     * Value passed to onProgress, pairing a coarse phase with a displayable notice.
     */
    data class Progress(
        val phase: Phase,
        val notice: LongformNotice,
    ) {
        /**
         * runJob reports GENERATING before creating the job and UPLOADING_IMAGES once per image
         * still to upload. finishPoll reports DONE after a successful poll.
         */
        enum class Phase {
            UPLOADING_IMAGES,
            GENERATING,
            APPLYING_VARIANT,
            DONE,
        }
    }

    /**
     * draft is the copy refetched after the job finished, falling back to the last known copy.
     * Image blocks in variants are normalized against that draft's image pool.
     */
    data class Result(
        val draft: ArticleDraftResponse,
        val variants: List<LongformGenerateVariant>,
    )

    /**
     * Starts from a brand-new empty draft. It needs a non-blank auth token and at least one
     * extracted item, and the generated title and blocks only reach the draft through
     * applyVariant.
     */
    suspend fun run(
        input: LongformArticleRunInput,
        topic: String,
        targetTextLength: Int,
        targetPreset: String,
        authToken: String,
        cacheBucket: String,
        groupingSessionId: String? = null,
        onProgress: (suspend (Progress) -> Unit)? = null,
    ): Result {
        /**
         * Rejects a blank token before any network call is made.
         */
        if (authToken.isBlank()) throw ArticleDraftError.Unauthorized
        /**
         * Keeps at most 36 refs, in input order; with 40 extracted items, items 37 to 40 are
         * ignored.
         */
        val uploadRefs = input.extractedItems.map { it.ref }.take(36)
        /**
         * Having no photos is reported as a Transport error, since there is no dedicated error for
         * it.
         */
        if (uploadRefs.isEmpty()) throw ArticleDraftError.Transport
        Log.i(TAG, "longform createDraft begin photos=${uploadRefs.size}")
        /**
         * Title and blocks start empty; the length, preset and optional grouping session are fixed
         * at creation.
         */
        val draft = client.createDraft(
            CreateArticleDraftRequest(
                title = "",
                blocks = emptyList(),
                targetTextLength = targetTextLength,
                targetPreset = targetPreset,
                groupingSessionId = groupingSessionId,
            ),
            authToken,
        )
        /**
         * Logs only the first 8 characters of the draft token.
         */
        Log.i(TAG, "longform createDraft ok token=${draft.token.take(8)}…")
        /**
         * A fresh run starts with the vision cache allowed, no earlier job to delete, and
         * first-generation credit pricing.
         */
        return runJob(
            draft = draft,
            input = input,
            uploadRefs = uploadRefs,
            topic = topic,
            targetTextLength = targetTextLength,
            targetPreset = targetPreset,
            authToken = authToken,
            cacheBucket = cacheBucket,
            forceVLUpload = false,
            staleJobId = null,
            isRegenerate = false,
            onProgress = onProgress,
        )
    }

    /**
     * Reuses an existing draft by token. It patches the draft first only when the length, the
     * preset or the resolved place name differs from what the draft already holds.
     */
    suspend fun regenerate(
        draftToken: String,
        input: LongformArticleRunInput,
        topic: String,
        targetTextLength: Int,
        targetPreset: String,
        authToken: String,
        cacheBucket: String,
        placeName: String? = null,
        onProgress: (suspend (Progress) -> Unit)? = null,
    ): Result {
        if (authToken.isBlank()) throw ArticleDraftError.Unauthorized
        // This fetch takes only the draft token, not authToken.
        val draft = client.fetchDraftPublic(draftToken)
        val uploadRefs = if (input.extractedItems.isNotEmpty()) {
            input.extractedItems.map { it.ref }.take(36)
        } else {
            emptyList()
        }
        if (uploadRefs.isEmpty()) throw ArticleDraftError.Transport
        // An explicit place name wins over the draft's stored one; both are trimmed, and blank
        // values count as absent.
        val wirePlace = wirePlaceName(placeName, draft.placeName)
        // targetPreset counts toward this check, but the patch body carries only targetTextLength
        // and placeName; the preset reaches the server through the job request.
        val presetChanged = draft.targetTextLength != targetTextLength ||
            draft.targetPreset != targetPreset
        // Compares trimmed values, so with no explicit place and a stored "  Lisbon " the wire
        // value is "Lisbon", equal to the trimmed stored value, and no change is seen.
        val placeChanged = wirePlace != null && wirePlace != draft.placeName?.trim()?.takeIf { it.isNotEmpty() }
        val patchedDraft = if (presetChanged || placeChanged) {
            // Sends the existing title and blocks unchanged, with the revision just fetched.
            client.patchDraftPublic(
                draftToken = draftToken,
                body = PatchArticleDraftRequest(
                    title = draft.title,
                    blocks = draft.blocks,
                    targetTextLength = targetTextLength,
                    placeName = wirePlace,
                ),
                revision = draft.revision,
            )
        } else {
            draft
        }
        // isRegenerate only changes how expected credits are picked.
        return runJob(
            draft = patchedDraft,
            input = input,
            uploadRefs = uploadRefs,
            topic = topic,
            targetTextLength = targetTextLength,
            targetPreset = targetPreset,
            authToken = authToken,
            cacheBucket = cacheBucket,
            forceVLUpload = false,
            staleJobId = null,
            isRegenerate = true,
            onProgress = onProgress,
        )
    }

    /**
     * Shared job pipeline: quote credits, build the image slots, create the job, record it for
     * recovery, upload display images, signal that assets are ready, poll, then finish. It calls
     * itself at most once, with forceVLUpload true, when the server reports missing vision
     * sources.
     */
    private suspend fun runJob(
        draft: ArticleDraftResponse,
        input: LongformArticleRunInput,
        uploadRefs: List<String>,
        topic: String,
        targetTextLength: Int,
        targetPreset: String,
        authToken: String,
        cacheBucket: String,
        forceVLUpload: Boolean = false,
        staleJobId: String? = null,
        isRegenerate: Boolean = false,
        onProgress: (suspend (Progress) -> Unit)?,
    ): Result {
        // Credits are resolved first and never throw: a failed billing preview falls back to local
        // pricing.
        val expectedCredits = resolveExpectedCredits(
            draftToken = draft.token,
            imageCount = uploadRefs.size,
            authToken = authToken,
            targetTextLength = targetTextLength,
            isRegenerate = isRegenerate,
        )
        val batchContext = batchContextBuilder.build(input, topic, cacheBucket, authToken, false)
        // A ref with no known modification date uses 0, both here and in every cache lookup,
        // invalidation and save below.
        val modificationByRef = input.modificationDatesByRef
        // Captured from the draft passed in, before any upload in this run, so uploadDisplayImages
        // skips only images already in the pool.
        val existingAssetIds = draft.imagePool.map { it.assetId }.toSet()

        val imageSlots = ArrayList<CaptionJobImageSlot>(uploadRefs.size)
        // Slot indexes are 1-based, matching the order of uploadRefs.
        for ((index, ref) in uploadRefs.withIndex()) {
            val modificationDate = modificationByRef[ref] ?: 0L
            // The cache counts only when it is not bypassed and the store has an entry for this
            // ref, modification time and bucket.
            val useCache = !forceVLUpload && photoVisionPerRefCacheStore.hasCache(
                ref = ref,
                modificationEpochSeconds = modificationDate,
                bucket = cacheBucket,
            )
            // Every photo is encoded, even on a cache hit, because the slot always carries the
            // SHA-256; one encode failure aborts the whole run.
            val encoded = cloudVisionImageEncoder.encodeJPEG(ref) ?: throw ArticleDraftError.Transport
            // On a cache hit the slot carries no JPEG bytes, so only the hash identifies the
            // image.
            imageSlots.add(
                CaptionJobImageSlot(
                    assetRef = ref,
                    index = index + 1,
                    imageSHA256 = encoded.imageSHA256,
                    base64JPEG = if (useCache) "" else encoded.base64JPEG,
                ),
            )
        }
        // Asset ids come from the same hash that uploadDisplayImages and the pool check use, so
        // the job and the uploaded pool images line up.
        val bundleAssetIds = uploadRefs.map { assetIdForRef(it) }
        val createPayload = LongformJobCreateRequest(
            draftToken = draft.token,
            orderedAssetRefs = uploadRefs,
            assetIds = bundleAssetIds,
            imageCount = uploadRefs.size,
            expectedCredits = expectedCredits,
            targetTextLength = targetTextLength,
            targetPreset = targetPreset,
            topic = topic,
            imageSlots = imageSlots,
            batchContext = batchContext,
        )
        // The fingerprint covers the token, length, preset and ordered refs but not the topic, so
        // a conflicting job that differs only in topic is still resumed.
        val fingerprint = LongformJobRecoveryStore.fingerprint(
            draftToken = draft.token,
            targetTextLength = targetTextLength,
            targetPreset = targetPreset,
            orderedRefs = uploadRefs,
        )

        // GENERATING is reported before uploads, so observers see it ahead of the UPLOADING_IMAGES
        // notices.
        onProgress?.invoke(
            Progress(
                Progress.Phase.GENERATING,
                LongformNotice.Res(LongformArticleCopy.progressGeneratingRes()),
            ),
        )

        // On a job conflict, a stored record with the same fingerprint means this request's job
        // already exists, so polling resumes there; any other conflict is rethrown.
        val jobId = try {
            captionClient.createLongformJob(createPayload, authToken)
        } catch (e: SocialCaptionError.JobConflict) {
            val pending = recoveryStore.load()
            if (pending != null && pending.fingerprint == fingerprint) {
                return resumePending(pending, draft, modificationByRef, authToken, cacheBucket, onProgress)
            }
            throw e
        }
        // Only on the retry path: the earlier failed job is deleted on a best-effort basis, and
        // failures are ignored.
        if (staleJobId != null && staleJobId != jobId) {
            runCatching { captionClient.deleteLongformJob(staleJobId, authToken) }
        }
        // Saved before uploads and polling, so an interrupted run leaves a record that a later
        // identical request can resume.
        recoveryStore.save(
            LongformJobRecoveryStore.PendingRecord(
                jobId = jobId,
                draftToken = draft.token,
                fingerprint = fingerprint,
                orderedRefs = uploadRefs,
                targetTextLength = targetTextLength,
                targetPreset = targetPreset,
                topic = topic,
            ),
        )

        val latestDraft = uploadDisplayImages(
            draftToken = draft.token,
            uploadRefs = uploadRefs,
            existingAssetIds = existingAssetIds,
            authToken = authToken,
            onProgress = onProgress,
        )
        // Signals only after all display uploads finish; polling then blocks until the job reaches
        // a terminal status.
        captionClient.signalLongformJobAssetsReady(jobId, authToken)
        val terminal = captionClient.pollLongformJobUntilTerminal(jobId, authToken)
        // forceVLUpload is true on the retry, so this branch can fire at most once per run.
        if (terminal.status == "failed" &&
            terminal.error?.code == "vl_source_missing" &&
            !forceVLUpload
        ) {
            // Drops the cached vision entries so that later runs do not trust them again.
            for (ref in uploadRefs) {
                photoVisionPerRefCacheStore.invalidate(
                    ref = ref,
                    modificationEpochSeconds = modificationByRef[ref] ?: 0L,
                    bucket = cacheBucket,
                )
            }
            Log.e(TAG, "longform job vl source missing; retrying with full JPEG upload")
            // The retry re-quotes credits as a first generation, and its recovery save overwrites
            // the record for the failed job.
            return runJob(
                draft = draft,
                input = input,
                uploadRefs = uploadRefs,
                topic = topic,
                targetTextLength = targetTextLength,
                targetPreset = targetPreset,
                authToken = authToken,
                cacheBucket = cacheBucket,
                forceVLUpload = true,
                staleJobId = jobId,
                isRegenerate = false,
                onProgress = onProgress,
            )
        }

        return finishPoll(
            poll = terminal,
            jobId = jobId,
            lastDraft = latestDraft,
            modificationByRef = modificationByRef,
            authToken = authToken,
            cacheBucket = cacheBucket,
            onProgress = onProgress,
        )
    }

    /**
     * Picks up a job created by an earlier matching request. It skips the image upload and the
     * assets-ready signal and only polls, then finishes the same way as a normal run.
     */
    private suspend fun resumePending(
        pending: LongformJobRecoveryStore.PendingRecord,
        lastDraft: ArticleDraftResponse,
        modificationByRef: Map<String, Long>,
        authToken: String,
        cacheBucket: String,
        onProgress: (suspend (Progress) -> Unit)?,
    ): Result {
        val terminal = captionClient.pollLongformJobUntilTerminal(pending.jobId, authToken)
        // If the refetch fails, the draft passed in from the conflicting request is used.
        val latestDraft = runCatching { client.fetchDraftPublic(pending.draftToken) }.getOrElse { lastDraft }
        return finishPoll(
            poll = terminal,
            jobId = pending.jobId,
            lastDraft = latestDraft,
            modificationByRef = modificationByRef,
            authToken = authToken,
            cacheBucket = cacheBucket,
            onProgress = onProgress,
        )
    }

    private suspend fun finishPoll(
        poll: LongformJobPollResult,
        jobId: String,
        lastDraft: ArticleDraftResponse,
        modificationByRef: Map<String, Long>,
        authToken: String,
        cacheBucket: String,
        onProgress: (suspend (Progress) -> Unit)?,
    ): Result {
        // Every terminal outcome clears the recovery record, so a finished or failed job is never
        // resumed.
        when (poll.status) {
            "succeeded" -> {
                recoveryStore.clear()
                // A succeeded job is deleted on the server on a best-effort basis.
                runCatching { captionClient.deleteLongformJob(jobId, authToken) }
            }
            "failed" -> {
                recoveryStore.clear()
                // A non-blank server message becomes JobFailed, with the code defaulting to
                // "generation_failed"; without a message the failure is reported as Transport.
                val msg = poll.error?.message.orEmpty()
                if (msg.isNotBlank()) {
                    throw SocialCaptionError.JobFailed(
                        poll.error?.code ?: "generation_failed",
                        msg,
                    )
                }
                throw ArticleDraftError.Transport
            }
            else -> {
                // Any status other than succeeded or failed is treated as a transport failure.
                recoveryStore.clear()
                throw ArticleDraftError.Transport
            }
        }

        val variants = poll.result?.variants.orEmpty()
        // A success that carries no variants is still an error; recovery was already cleared
        // above.
        if (variants.isEmpty()) throw ArticleDraftError.Transport

        // Caches returned vision facts under the same modification date used for lookups, so the
        // next run with unchanged photos can omit their bytes; blank refs are skipped.
        for (photo in poll.visionPhotos) {
            val ref = photo.assetRef?.trim().orEmpty()
            if (ref.isEmpty()) continue
            photoVisionPerRefCacheStore.save(
                facts = photo,
                ref = ref,
                modificationEpochSeconds = modificationByRef[ref] ?: 0L,
                bucket = cacheBucket,
            )
        }

        onProgress?.invoke(
            Progress(Progress.Phase.DONE, LongformNotice.Res(LongformArticleCopy.progressDoneRes())),
        )
        // Refetched so the image pool includes this run's uploads; on failure the last known draft
        // is kept.
        val refreshed = runCatching { client.fetchDraftPublic(lastDraft.token) }.getOrElse { lastDraft }
        // Image blocks are rewritten against the refreshed pool before being returned.
        val normalizedVariants = variants.map { variant ->
            variant.copy(
                blocks = LongformArticlePasteFormatter.normalizeImageBlocks(
                    variant.blocks,
                    refreshed.imagePool,
                ),
            )
        }
        return Result(refreshed, normalizedVariants)
    }

    /**
     * Prefers server quotes over local pricing. For a regeneration: regenerateCredits, then
     * totalCredits, then the local regenerate price. Otherwise: totalCredits, then imageDelta plus
     * textDelta, then the local bundle price. For example, a total of 0 with deltas 3 and 2 gives
     * 5.
     */
    private suspend fun resolveExpectedCredits(
        draftToken: String,
        imageCount: Int,
        authToken: String,
        targetTextLength: Int,
        isRegenerate: Boolean = false,
    ): Int {
        // A failed preview becomes null, and every field then reads as 0, which leads to the local
        // fallback.
        val quote = runCatching {
            client.billingPreview(draftToken, authToken, targetTextLength)
        }.getOrNull()
        if (isRegenerate) {
            val regen = quote?.regenerateCredits ?: 0
            if (regen > 0) return regen
            val fromTotal = quote?.totalCredits ?: 0
            if (fromTotal > 0) return fromTotal
            return LongformJobBillingSpec.regenerateTextCredits(targetTextLength)
        }
        val fromTotal = quote?.totalCredits ?: 0
        if (fromTotal > 0) return fromTotal
        val fromDelta = (quote?.imageDelta ?: 0) + (quote?.textDelta ?: 0)
        if (fromDelta > 0) return fromDelta
        return LongformJobBillingSpec.bundleCredits(imageCount)
    }

    /**
     * Uploads each ref whose asset id is not yet in the pool: export the JPEG, start the upload,
     * send the bytes, then confirm. It returns the draft from the last confirmation, or a fresh
     * fetch when nothing needed uploading.
     */
    private suspend fun uploadDisplayImages(
        draftToken: String,
        uploadRefs: List<String>,
        existingAssetIds: Set<String>,
        authToken: String,
        onProgress: (suspend (Progress) -> Unit)?,
    ): ArticleDraftResponse {
        var latestDraft = client.fetchDraftPublic(draftToken)
        val pendingUploadRefs = uploadRefs.filter { ref ->
            assetIdForRef(ref) !in existingAssetIds
        }
        // Progress counts only pending images; with 5 refs and 2 already pooled, notices run from
        // 1 of 3 to 3 of 3.
        for ((index, ref) in pendingUploadRefs.withIndex()) {
            onProgress?.invoke(
                Progress(
                    Progress.Phase.UPLOADING_IMAGES,
                    LongformArticleCopy.progressUploadNotice(index + 1, pendingUploadRefs.size),
                ),
            )
            // A ref that cannot be exported is skipped without error, so that image never enters
            // the pool.
            val data = shareImageExporter.exportJpeg(ref) ?: continue
            val assetId = assetIdForRef(ref)
            val (width, height) = jpegDimensions(data)
            val init = client.uploadImageInit(
                draftToken = draftToken,
                body = ArticleImageUploadInitRequest(
                    assetId = assetId,
                    plaintextSizeBytes = data.size,
                    width = width,
                    height = height,
                    source = "phone_library",
                ),
                token = authToken,
            )
            // A missing upload URL aborts the whole run.
            val uploadURL = init.upload.uploadURL ?: throw ArticleDraftError.Transport
            plainBlobUploadClient.uploadJPEG(
                uploadURL = uploadURL,
                headers = init.upload.headers,
                jpegData = data,
            )
            // Each confirmation returns the updated draft, so the last one reflects every upload.
            latestDraft = client.uploadImageComplete(
                draftToken = draftToken,
                body = ArticleImageUploadCompleteRequest(
                    assetId = assetId,
                    ossKey = init.upload.ossKey,
                    width = width,
                    height = height,
                    source = "phone_library",
                ),
                token = authToken,
            )
        }
        return latestDraft
    }

    /**
     * Writes the chosen variant's title and blocks into the draft, using the draft's revision. The
     * place name is resolved the same way as in regenerate.
     */
    suspend fun applyVariant(
        draft: ArticleDraftResponse,
        variant: LongformGenerateVariant,
        targetTextLength: Int,
        placeName: String? = null,
    ): ArticleDraftResponse {
        return client.patchDraftPublic(
            draftToken = draft.token,
            body = PatchArticleDraftRequest(
                title = variant.title,
                blocks = variant.blocks,
                targetTextLength = targetTextLength,
                placeName = wirePlaceName(placeName, draft.placeName),
            ),
            revision = draft.revision,
        )
    }

    companion object {
        private const val TAG = "longform.article"
        /** Asset ids are the first 32 hex chars of SHA-256(localRef). */
        private const val ASSET_ID_HEX_LENGTH = 32

        /**
         * Returns the trimmed explicit name if it is non-blank, else the trimmed draft name, else
         * null; for example, " " and " Rome " give "Rome".
         */
        internal fun wirePlaceName(explicit: String?, draftPlace: String?): String? =
            explicit?.trim()?.takeIf { it.isNotEmpty() } ?: draftPlace?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Deterministic across runs and devices for the same ref string: lowercase hex of the
         * UTF-8 SHA-256.
         */
        fun assetIdForRef(localRef: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(localRef.toByteArray(Charsets.UTF_8))
            // Each byte becomes two hex digits, 64 in all, cut to 32, which keeps the first 16
            // bytes of the digest.
            return digest.joinToString("") { "%02x".format(it) }.take(ASSET_ID_HEX_LENGTH)
        }

        /**
         * Reads only the header bounds, without allocating pixels; on decode failure the Android
         * bounds fields are reported as -1.
         */
        private fun jpegDimensions(data: ByteArray): Pair<Int, Int> {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            return opts.outWidth to opts.outHeight
        }
    }
}
