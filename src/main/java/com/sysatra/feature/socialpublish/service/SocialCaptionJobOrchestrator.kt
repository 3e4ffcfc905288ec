/*
 * Turns a photo selection and caption settings into one finished server caption job. generate
 * encodes each photo, fills the per-ref vision cache from the server for photos it lacks, builds
 * the image slots and batch context, then resumes a saved job or creates one and polls it to a
 * terminal status. The recovery store is written before polling and cleared after it, the per-ref
 * cache is written from the finished job, and createRequest maps the service context onto the wire
 * request. Every step runs inside one try, so failures reach the caller as data rather than as
 * thrown exceptions.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.AntiRepeatPayload
import com.sysatra.feature.socialpublish.domain.CaptionNamePolicy
import com.sysatra.feature.socialpublish.domain.CaptionQuoteMatch
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerateOutcome
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditEstimate
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionLayoutStyle
import com.sysatra.feature.socialpublish.domain.SocialCaptionRefinePayload
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

/**
 * Caption generation as a server job: the photos' cached or recovered vision facts and image
 * slots go into one create call, the job is polled to its end, and its id is kept in
 * [SocialCaptionJobRecoveryStore] meanwhile, so a later call with the same inputs picks the same
 * job up again instead of paying for a new one.
 */
@Singleton
class SocialCaptionJobOrchestrator @Inject constructor(
    private val client: SocialCaptionClient,
    private val cloudVisionImageEncoder: CloudVisionImageEncoder,
    private val photoVisionPerRefCacheStore: PhotoVisionPerRefCacheStore,
    private val photoVisionDigestCacheStore: PhotoVisionDigestCacheStore,
    private val recoveryStore: SocialCaptionJobRecoveryStore,
    private val visionFactsSyncService: VisionFactsSyncService,
) {

    /**
     * Every failure, from encoding to a failed job, comes back as the outcome's error; a blank
     * token gives an empty outcome, as the v2 path does.
     */
    suspend fun generate(
        platform: SocialPlatform,
        topic: String,
        orderedRefs: List<String>,
        digests: List<ImageTextDigest>,
        assetModificationDatesByRef: Map<String, Long>,
        context: SocialCaptionService.Context,
        billingEstimate: SocialCaptionCreditEstimate?,
        antiRepeat: AntiRepeatPayload?,
        token: String,
        cacheBucket: String = "default",
        allowCloudVisionUpload: Boolean = true,
        onServerPhase: ((String) -> Unit)? = null,
    ): CaptionV2GenerateOutcome {
        // Checked before any encoding or network call, so a missing token costs nothing; the
        // caller gets the outcome's defaults rather than an error.
        if (token.isBlank()) {
            Log.e(TAG, "caption job skipped: empty auth token")
            return CaptionV2GenerateOutcome()
        }
        return try {
            // A ref with no known modification date uses 0, the key the caches use too.
            val modDates = orderedRefs.associateWith { ref -> assetModificationDatesByRef[ref] ?: 0L }
            // Refs that cannot be encoded get no image slot and no vision facts.
            val encodedByRef = orderedRefs.mapNotNull { ref ->
                cloudVisionImageEncoder.encodeJPEG(ref)?.let { ref to it }
            }.toMap()
            // With no photo encoded there is nothing to send; this Transport error is caught below
            // and returned as the outcome's error.
            if (encodedByRef.isEmpty()) throw SocialCaptionError.Transport

            // Facts the server already holds for uncached photos are fetched by content hash before
            // any photo is uploaded.
            val uncached = encodedByRef.filterKeys { !hasVisionCache(it, modDates, cacheBucket) }
            // Skipped when every encoded photo already has cached facts, which saves the round
            // trip.
            if (uncached.isNotEmpty()) {
                visionFactsSyncService.recoverFromServer(
                    sha256sByRef = uncached.mapValues { it.value.imageSHA256 },
                    modDates = modDates,
                    bucket = cacheBucket,
                    token = token,
                )
            }
            // Read after the recovery call, for every ref in order, with the same ref, date and
            // bucket inputs as the cache check above.
            val visionFactsByRef = mutableMapOf<String, VisionPhotoFacts>()
            for (ref in orderedRefs) {
                photoVisionPerRefCacheStore.load(ref, modDates[ref] ?: 0L, cacheBucket)?.let { visionFactsByRef[ref] = it }
            }

            // A slot carries its JPEG only for a photo without facts, and only when cloud vision is
            // allowed; the others send just their hash.
            val imageSlots = orderedRefs.mapIndexedNotNull { index, ref ->
                val encoded = encodedByRef[ref] ?: return@mapIndexedNotNull null
                // A photo with facts never uploads its JPEG, and with allowCloudVisionUpload false
                // no photo does; the slot still carries the hash.
                val upload = allowCloudVisionUpload && !visionFactsByRef.containsKey(ref)
                // The index is the 1-based position in orderedRefs, not in the slot list: for refs
                // a, b, c where b fails to encode, the slots get indices 1 and 3.
                CaptionJobImageSlot(
                    assetRef = ref,
                    index = index + 1,
                    imageSHA256 = encoded.imageSHA256,
                    base64JPEG = if (upload) encoded.base64JPEG else "",
                )
            }
            // The refs whose JPEG goes up; their count is sent as newVLCount and the set is kept
            // in the pack as uploadedVLRefs.
            val uploadedRefs = imageSlots.filter { it.base64JPEG.isNotEmpty() }.map { it.assetRef }

            // The batch id is the digest cache key of these refs, dates and bucket, and the
            // context is built from the facts loaded above.
            val batchContext = PhotoBatchCaptionContextBuilder.build(
                batchId = photoVisionDigestCacheStore.cacheKey(orderedRefs, modDates, cacheBucket),
                orderedRefs = orderedRefs,
                digests = digests,
                vlByRef = visionFactsByRef,
                batchHints = context.generationOptions.realContextHints,
                topic = topic,
                publishContextLines = context.publishContextLines,
                freshnessTier = context.generationOptions.freshnessTier,
                visionCachedAt = Instant.now(),
                reviewType = context.reviewType,
                environment = context.environment,
                captureSummary = context.captureSummary,
                captureConfidence = context.captureConfidence,
            )
            // An estimate from the caller wins; otherwise the credits are computed from
            // captionEnhancement alone, and totalPoints is sent as expectedCredits.
            val estimate = billingEstimate ?: SocialCaptionCreditCalculator.estimate(context.generationOptions.captionEnhancement)
            val request = createRequest(platform, orderedRefs, imageSlots, batchContext, context, estimate, antiRepeat, uploadedRefs.size)

            // The fingerprint covers the platform, generation options and refs, but not the topic,
            // digests or context fields outside generationOptions, so a change there alone still
            // resumes a saved job.
            val fingerprint = SocialCaptionJobRecoveryStore.optionsFingerprint(platform, context.generationOptions, orderedRefs)
            // A saved record for another platform or fingerprint is ignored here, not removed; the
            // save below overwrites it.
            val pending = recoveryStore.load()
                ?.takeIf { it.platform == platform && it.optionsFingerprint == fingerprint }
            val jobId = if (pending != null) {
                // Only the first 8 characters of the job id are logged.
                Log.i(TAG, "caption job resume job=${pending.jobId.take(8)}")
                pending.jobId
            } else {
                try {
                    client.createCaptionJob(request, token)
                } catch (conflict: SocialCaptionError.JobConflict) {
                    // A conflict resumes the job this device left running, whatever its inputs were.
                    recoveryStore.load()?.jobId ?: throw conflict
                }
            }
            // Saved before polling, so a job whose poll is cut short can be picked up again.
            recoveryStore.save(jobId, platform, fingerprint)
            // Suspends until the job reaches a terminal status; each poll with a non-empty phase
            // is passed to onServerPhase.
            val final = client.pollCaptionJobUntilTerminal(jobId, token) { poll ->
                if (poll.phase.isNotEmpty()) onServerPhase?.invoke(poll.phase)
            }
            // Cleared as soon as polling returns, before the status check, so a failed job is not
            // resumed; if polling throws, the record stays and the next matching call resumes that
            // job.
            recoveryStore.clear()
            // Any status other than succeeded fails; a missing error gives an empty code and the
            // message "failed".
            if (final.status != "succeeded") {
                throw SocialCaptionError.JobFailed(
                    code = final.error?.code.orEmpty(),
                    message = final.error?.message ?: "failed",
                )
            }
            // The job's vision facts are cached per trimmed ref, so the next job of these photos
            // sends no JPEG for them.
            for (photo in final.visionPhotos) {
                // Runs before the result check, so facts from a job that returned no result are
                // still cached; a returned ref outside orderedRefs is keyed with date 0 and no
                // hash.
                val ref = photo.assetRef?.trim().orEmpty()
                if (ref.isEmpty()) continue
                photoVisionPerRefCacheStore.save(photo, ref, modDates[ref] ?: 0L, cacheBucket, encodedByRef[ref]?.imageSHA256)
            }
            // A succeeded job without a result is reported as Transport.
            val result = final.result ?: throw SocialCaptionError.Transport
            val pack = CaptionV2GenerationPack(
                generationId = result.generationId,
                titles = result.titles,
                bodies = result.bodies,
                hashtags = result.hashtags,
                flaggedTerms = result.flagged,
                creditsRemaining = result.creditsRemaining,
                creditsMonthlyAvailable = result.creditsMonthlyAvailable,
                quotes = result.quotes.map { it.toDomain() },
                batchContext = batchContext,
                uploadedVLRefs = uploadedRefs.toSet(),
                optionsSnapshot = context.generationOptions,
                effectiveArchetype = context.captionArchetype,
                generatedAtPlatform = platform,
            )
            CaptionV2GenerateOutcome(pack = pack)
        } catch (error: Throwable) {
            // Cancellation is rethrown so the coroutine still cancels; a cancel during polling
            // skips clear(), so the saved record stays for a resume.
            if (error is CancellationException) throw error
            Log.e(TAG, "caption job failed: $error")
            CaptionV2GenerateOutcome(error = error)
        }
    }

    /**
     * Uses the same date fallback of 0 as the load and save calls, so the check and those calls
     * use the same key inputs.
     */
    private fun hasVisionCache(ref: String, modDates: Map<String, Long>, cacheBucket: String): Boolean =
        photoVisionPerRefCacheStore.hasCache(ref, modDates[ref] ?: 0L, cacheBucket)

    /** The style fields follow the v2 request: defaults and empty values are sent as null. */
    private fun createRequest(
        platform: SocialPlatform,
        orderedRefs: List<String>,
        imageSlots: List<CaptionJobImageSlot>,
        batchContext: PhotoBatchCaptionContext,
        context: SocialCaptionService.Context,
        estimate: SocialCaptionCreditEstimate,
        antiRepeat: AntiRepeatPayload?,
        newVLCount: Int,
    ): CaptionJobCreateRequest {
        val options = context.generationOptions
        // The resolved positive and tone examples are each sent only when non-empty.
        val (fewShotPositives, fewShotNegatives) = SocialCaptionV2Orchestrator.resolveFewShots(
            personaExamples = context.personaStyleExamples,
            archetype = context.captionArchetype,
            fallback = context.fewShotPositives,
            platform = platform,
        )
        // Boolean flags go through takeIf { it }, so false is sent as null and never as false.
        return CaptionJobCreateRequest(
            orderedAssetRefs = orderedRefs,
            expectedCredits = estimate.totalPoints,
            imageSlots = imageSlots,
            platform = platform,
            batchContext = batchContext,
            // The personal tone is sent only for LIKE_ME.
            styleProfileToneOnly = if (options.voicePreset == SocialVoicePreset.LIKE_ME) context.styleToneOnly else "",
            negativeStyleConstraints = context.negativeConstraints,
            droppedHashtags = context.droppedHashtags,
            captionAngle = SocialCaptionV2Orchestrator.captionAngleWire(options.angle),
            voicePreset = SocialCaptionV2Orchestrator.voicePresetRaw(options.voicePreset),
            funLevel = options.funLevel.wireValue,
            namePolicy = when (context.captionNamePolicy) {
                // The when has no else branch, so a new CaptionNamePolicy value must get a wire
                // string here before this compiles.
                CaptionNamePolicy.USE_NAMES -> "use_names"
                CaptionNamePolicy.OMIT_ALL -> "omit_all"
            },
            selfPresentInSelection = context.selfPresentInSelection.takeIf { it },
            antiRepeat = antiRepeat,
            targetBodyChars = options.targetBodyLength.chars,
            billingMode = estimate.billingMode.wireValue,
            newVLCount = newVLCount,
            captionEnhancement = options.captionEnhancement.takeIf { it },
            fewShotExamples = fewShotPositives.takeIf { it.isNotEmpty() },
            fewShotToneExamples = fewShotNegatives.takeIf { it.isNotEmpty() },
            layoutStyle = context.layoutStyle.takeIf { it != SocialCaptionLayoutStyle.NATURAL }?.wireValue,
            captionArchetype = context.captionArchetype.takeIf { it != SocialCaptionArchetype.NATURAL_POST }?.wireValue,
            detailLevel = context.detailLevel.takeIf { it != SocialCaptionDetailLevel.LIGHT }?.wireValue,
            personaPrompt = context.personaPrompt.takeIf { it.isNotBlank() },
            productMode = context.productMode.takeIf { it.isNotBlank() },
            variantAnglePresets = DefaultVariantAngles.presets(
                archetype = context.captionArchetype,
                hasProducts = context.filteredProducts().isNotEmpty(),
            ),
            products = context.selectedProductContexts(),
            refine = SocialCaptionRefinePayload.build(options),
        )
    }

    /**
     * Log tag shared by the three log calls in generate.
     */
    private companion object {
        const val TAG = "social.caption.job"
    }
}

/**
 * Copies each quote field by name into the domain type; used for result.quotes when the pack is
 * built.
 */
fun QuoteMatchAPIItem.toDomain() = CaptionQuoteMatch(
    id = id,
    type = type,
    text = text,
    author = author,
    source = source,
    dynasty = dynasty,
    variant = variant,
)
