/*
 * Turns an ordered batch of photo refs into a caption request. The flow checks credits, loads
 * per-ref vision facts cached under each ref's modification date and bucket, then JPEG-encodes and
 * uploads uncached photos for a vision digest. Returned facts are matched back to refs and saved
 * to the per-ref cache, a batch context is built, and the caption generation API is called.
 * extractVLContext runs the same cache, upload and context steps without the credit gate or
 * generation. The per-ref cache store is the only state shared across calls, so facts uploaded
 * once are reused by later calls with the same modification date and bucket.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Base64
import android.util.Log
import com.sysatra.feature.socialpublish.domain.AntiRepeatPayload
import com.sysatra.feature.socialpublish.domain.CaptionNamePolicy
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerateOutcome
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.InstagramCaptionPolicy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionAngle
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditEstimate
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionLayoutStyle
import com.sysatra.feature.socialpublish.domain.SocialCaptionRefinePayload
import com.sysatra.feature.socialpublish.domain.SocialCaptionStyleExample
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import com.sysatra.feature.socialpublish.domain.VisionRepresentativePhotoSpec
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** 文案 V2：VL 上传 → 批级 context → 生成。 */
@Singleton
class SocialCaptionV2Orchestrator @Inject constructor(
    private val client: SocialCaptionClient,
    private val cloudVisionImageEncoder: CloudVisionImageEncoder,
    private val photoVisionPerRefCacheStore: PhotoVisionPerRefCacheStore,
    private val photoVisionDigestCacheStore: PhotoVisionDigestCacheStore
) {

    suspend fun generate(
        platform: SocialPlatform,
        topic: String,
        orderedRefs: List<String>,
        digests: List<ImageTextDigest>,
        assetModificationDatesByRef: Map<String, Long>,
        context: SocialCaptionService.Context,
        pendingVLRefs: Set<String>,
        billingEstimate: SocialCaptionCreditEstimate,
        antiRepeat: AntiRepeatPayload,
        token: String,
        cacheBucket: String = "default",
        allowCloudVisionUpload: Boolean = true
    ): CaptionV2GenerateOutcome {
        // A blank token returns a default outcome with no pack and no error, before any network
        // call, so an empty outcome does not always mean a failure was caught.
        if (token.isBlank()) {
            Log.e(TAG, "caption v2 skipped: empty auth token")
            return CaptionV2GenerateOutcome()
        }

        // With quota 10 and totalPoints 12 the call is skipped. Because fetchCreditsRemaining
        // falls back to 10 after two failed fetches, this check then compares against 10.
        val credits = fetchCreditsRemaining(token)
        if (credits < billingEstimate.totalPoints) {
            Log.e(
                TAG,
                "caption v2 skipped: insufficient credits need=${billingEstimate.totalPoints} have=$credits"
            )
            return CaptionV2GenerateOutcome()
        }

        // A ref with no known date maps to 0L. Every later cache lookup, save and batch key reads
        // this same map, so the 0L entries still hit the cache consistently.
        val modDates = orderedRefs.associateWith { ref ->
            assetModificationDatesByRef[ref] ?: 0L
        }
        // The lambda reports whether a per-ref cache entry exists for the ref at its date and
        // bucket. The size of the resulting set is later sent as newVLCount.
        val pendingForUpload = SocialCaptionCreditCalculator.pendingUploadRefs(pendingVLRefs) { ref ->
            photoVisionPerRefCacheStore.hasCache(ref, modDates[ref] ?: 0L, cacheBucket)
        }

        // Cached facts are loaded for every ordered ref, not just pending ones. A ref whose
        // hasCache is true but whose load returns null stays absent and is not re-queued for
        // upload here.
        val visionFactsByAssetRef = mutableMapOf<String, VisionPhotoFacts>()
        for (ref in orderedRefs) {
            if (!photoVisionPerRefCacheStore.hasCache(ref, modDates[ref] ?: 0L, cacheBucket)) continue
            val cached = photoVisionPerRefCacheStore.load(ref, modDates[ref] ?: 0L, cacheBucket)
            if (cached != null) visionFactsByAssetRef[ref] = cached
        }

        // When upload is disallowed or nothing is pending, the context is built from cached facts
        // alone.
        if (allowCloudVisionUpload && pendingForUpload.isNotEmpty()) {
            val uploadRefs = VisionRepresentativePhotoSpec.vlRefsForUpload(
                pendingForUpload.toList(),
                orderedRefs
            )
            val vlInputs = mutableListOf<VisionDigestImageInput>()
            for (assetRef in uploadRefs) {
                // A ref that fails to encode is logged and skipped, so it gets no facts in this
                // call.
                val vlImage = cloudVisionImageEncoder.encodeJPEG(assetRef)
                if (vlImage == null) {
                    Log.e(TAG, "VL image encode failed ref=$assetRef")
                    continue
                }
                // indexOf returns -1 for a ref outside orderedRefs, which gives 0 and falls back
                // to the next input position. The third ordered ref gets index 3; an unknown ref
                // after two inputs also gets 3.
                var photoIndex = orderedRefs.indexOf(assetRef) + 1
                if (photoIndex <= 0) photoIndex = vlInputs.size + 1
                vlInputs += VisionDigestImageInput(
                    index = photoIndex,
                    assetRef = assetRef,
                    base64JPEG = Base64.encodeToString(vlImage.jpeg, Base64.NO_WRAP)
                )
            }
            // If every encode fails, no digest request is made.
            if (vlInputs.isNotEmpty()) {
                // The batch id is the digest cache key over all ordered refs, their dates and the
                // bucket, not only the uploaded subset.
                val digestCacheKey = photoVisionDigestCacheStore.cacheKey(orderedRefs, modDates, cacheBucket)
                // A failed digest call is only logged, and generation continues with whatever
                // facts the cache supplied.
                runCatching {
                    val result = client.generateVisionDigest(
                        VisionDigestAPIRequest(
                            batchId = digestCacheKey,
                            images = vlInputs
                        ),
                        token = token
                    )
                    // Merging is limited to refs that were actually encoded and sent, in send
                    // order, so positional fallback matching in mergeVisionFacts lines up with the
                    // upload list.
                    val refsForMerge = vlInputs.map { it.assetRef }
                    val merged = mergeVisionFacts(result.photos, refsForMerge)
                    merged.forEach { (assetRef, facts) ->
                        visionFactsByAssetRef[assetRef] = facts
                        // Saving under the same date and bucket makes the next call find these
                        // facts through hasCache and skip re-uploading them.
                        photoVisionPerRefCacheStore.save(
                            facts = facts,
                            ref = assetRef,
                            modificationEpochSeconds = modDates[assetRef] ?: 0L,
                            bucket = cacheBucket
                        )
                    }
                    Log.i(TAG, "VL digest ok uploaded=${vlInputs.size} returned=${result.photos.size} mapped=${merged.size}")
                }.onFailure { error ->
                    Log.e(TAG, "VL digest failed: $error")
                }
            }
        }

        // This is recomputed with the same arguments as the upload's batch id, so the context and
        // the digest request share one key.
        val digestCacheKey = photoVisionDigestCacheStore.cacheKey(orderedRefs, modDates, cacheBucket)
        // visionCachedAt is stamped with the time of this call, whether the facts came from cache
        // or from the upload just made.
        val photoContext = PhotoBatchCaptionContextBuilder.build(
            batchId = digestCacheKey,
            orderedRefs = orderedRefs,
            digests = digests,
            vlByRef = visionFactsByAssetRef,
            batchHints = context.generationOptions.realContextHints,
            topic = topic,
            publishContextLines = context.publishContextLines,
            freshnessTier = context.generationOptions.freshnessTier,
            visionCachedAt = Instant.now(),
            reviewType = context.reviewType,
            environment = context.environment,
            captureSummary = context.captureSummary,
            captureConfidence = context.captureConfidence
        )

        Log.i(TAG, "batch built vlPhotoCount=${photoContext.vlPhotoCount} pendingUpload=${pendingForUpload.size}")

        // A style tone line is sent only for the LIKE_ME preset. voicePresetRaw maps LIKE_ME to
        // null, so the tone text is the only signal of that preset.
        val toneOnly = if (context.generationOptions.voicePreset == SocialVoicePreset.LIKE_ME) {
            context.styleToneOnly
        } else {
            ""
        }
        // Either list can come back empty. Empty lists are sent as null through takeIf below.
        val (fewShotPositives, fewShotNegatives) = resolveFewShots(
            personaExamples = context.personaStyleExamples,
            archetype = context.captionArchetype,
            fallback = context.fewShotPositives,
            platform = platform
        )
        // Default choices go out as null rather than as their own values: AUTO angle, NATURAL and
        // LIKE_ME voice, NATURAL layout, NATURAL_POST archetype, LIGHT detail, blank persona or
        // product mode, and false for selfPresentInSelection and captionEnhancement.
        val request = CaptionV2APIRequest(
            platform = platform,
            batchContext = photoContext,
            styleProfileToneOnly = toneOnly,
            negativeStyleConstraints = context.negativeConstraints,
            droppedHashtags = context.droppedHashtags,
            captionAngle = captionAngleWire(context.generationOptions.angle),
            voicePreset = voicePresetRaw(context.generationOptions.voicePreset),
            funLevel = context.generationOptions.funLevel.wireValue,
            namePolicy = when (context.captionNamePolicy) {
                CaptionNamePolicy.USE_NAMES -> "use_names"
                CaptionNamePolicy.OMIT_ALL -> "omit_all"
            },
            selfPresentInSelection = if (context.selfPresentInSelection) {
                true
            } else {
                null
            },
            antiRepeat = antiRepeat,
            targetBodyChars = context.generationOptions.targetBodyLength.chars,
            billingMode = billingEstimate.billingMode.wireValue,
            expectedCredits = billingEstimate.totalPoints,
            newVLCount = pendingForUpload.size,
            captionEnhancement = if (context.generationOptions.captionEnhancement) true else null,
            fewShotExamples = fewShotPositives.takeIf { it.isNotEmpty() },
            fewShotToneExamples = fewShotNegatives.takeIf { it.isNotEmpty() },
            layoutStyle = if (context.layoutStyle != SocialCaptionLayoutStyle.NATURAL) {
                context.layoutStyle.wireValue
            } else {
                null
            },
            captionArchetype = if (context.captionArchetype != SocialCaptionArchetype.NATURAL_POST) {
                context.captionArchetype.wireValue
            } else {
                null
            },
            detailLevel = if (context.detailLevel != SocialCaptionDetailLevel.LIGHT) {
                context.detailLevel.wireValue
            } else {
                null
            },
            personaPrompt = context.personaPrompt.takeIf { it.isNotBlank() },
            productMode = context.productMode.takeIf { it.isNotBlank() },
            variantAnglePresets = DefaultVariantAngles.presets(
                archetype = context.captionArchetype,
                hasProducts = context.filteredProducts().isNotEmpty()
            ),
            products = context.selectedProductContexts(),
            refine = SocialCaptionRefinePayload.build(context.generationOptions)
        )

        // Any failure from the generation call other than cancellation, including non-Exception
        // Throwables, is returned inside the outcome as its error instead of being rethrown, so
        // callers must check the error field.
        return try {
            val response = client.generateV2(request, token)
            // uploadedVLRefs recomputes the upload selection and keeps the refs that now have
            // facts. A ref whose facts came from the cache rather than this call's digest still
            // counts.
            CaptionV2GenerateOutcome(
                pack = CaptionV2GenerationPack(
                    generationId = response.generationId,
                    titles = response.titles,
                    bodies = response.bodies,
                    hashtags = response.hashtags,
                    flaggedTerms = response.flagged,
                    creditsRemaining = response.creditsRemaining,
                    batchContext = photoContext,
                    uploadedVLRefs = VisionRepresentativePhotoSpec.vlRefsForUpload(
                        pendingForUpload.toList(),
                        orderedRefs
                    ).filter { visionFactsByAssetRef.containsKey(it) }.toSet()
                )
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // returned inside the outcome.
            throw error
        } catch (error: Throwable) {
            Log.e(TAG, "caption v2 failed: $error")
            CaptionV2GenerateOutcome(error = error)
        }
    }

    /**
     * 仅做批级 VL 提取并构建 context，不生成文案。
     */
    suspend fun extractVLContext(
        topic: String,
        orderedRefs: List<String>,
        digests: List<ImageTextDigest>,
        assetModificationDatesByRef: Map<String, Long>,
        context: SocialCaptionService.Context,
        pendingVLRefs: Set<String>,
        token: String,
        cacheBucket: String = "default",
        allowCloudVisionUpload: Boolean = true
    ): VLExtractionResult? {
        // Returns null only for a blank token or an empty batch. There is no credit check; the
        // quota is only reported back in the result.
        if (token.isBlank() || orderedRefs.isEmpty()) return null
        val credits = fetchCreditsRemaining(token)

        val modDates = orderedRefs.associateWith { ref ->
            assetModificationDatesByRef[ref] ?: 0L
        }
        val pendingForUpload = SocialCaptionCreditCalculator.pendingUploadRefs(pendingVLRefs) { ref ->
            photoVisionPerRefCacheStore.hasCache(ref, modDates[ref] ?: 0L, cacheBucket)
        }

        val visionFactsByAssetRef = mutableMapOf<String, VisionPhotoFacts>()
        for (ref in orderedRefs) {
            if (!photoVisionPerRefCacheStore.hasCache(ref, modDates[ref] ?: 0L, cacheBucket)) continue
            val cached = photoVisionPerRefCacheStore.load(ref, modDates[ref] ?: 0L, cacheBucket)
            if (cached != null) visionFactsByAssetRef[ref] = cached
        }

        // Same upload path as generate, except that encode failures are skipped without logging.
        if (allowCloudVisionUpload && pendingForUpload.isNotEmpty()) {
            val uploadRefs = VisionRepresentativePhotoSpec.vlRefsForUpload(pendingForUpload.toList(), orderedRefs)
            val vlInputs = mutableListOf<VisionDigestImageInput>()
            for (assetRef in uploadRefs) {
                val vlImage = cloudVisionImageEncoder.encodeJPEG(assetRef)
                if (vlImage == null) continue
                var photoIndex = orderedRefs.indexOf(assetRef) + 1
                if (photoIndex <= 0) photoIndex = vlInputs.size + 1
                // This uses the encoder's ready-made base64JPEG field, whereas generate encodes
                // vlImage.jpeg itself with NO_WRAP.
                vlInputs += VisionDigestImageInput(
                    index = photoIndex,
                    assetRef = assetRef,
                    base64JPEG = vlImage.base64JPEG
                )
            }
            if (vlInputs.isNotEmpty()) {
                val digestCacheKey = photoVisionDigestCacheStore.cacheKey(orderedRefs, modDates, cacheBucket)
                runCatching {
                    val result = client.generateVisionDigest(
                        VisionDigestAPIRequest(batchId = digestCacheKey, images = vlInputs),
                        token = token
                    )
                    mergeVisionFacts(result.photos, vlInputs.map { it.assetRef }).forEach { (assetRef, facts) ->
                        visionFactsByAssetRef[assetRef] = facts
                        // Positional arguments here follow the same order as the named save call
                        // in generate: facts, ref, modification seconds, bucket.
                        photoVisionPerRefCacheStore.save(facts, assetRef, modDates[assetRef] ?: 0L, cacheBucket)
                    }
                }.onFailure { error ->
                    Log.e(TAG, "quote-match VL digest failed: $error")
                }
            }
        }

        val digestCacheKey = photoVisionDigestCacheStore.cacheKey(orderedRefs, modDates, cacheBucket)
        val photoContext = PhotoBatchCaptionContextBuilder.build(
            batchId = digestCacheKey,
            orderedRefs = orderedRefs,
            digests = digests,
            vlByRef = visionFactsByAssetRef,
            batchHints = context.generationOptions.realContextHints,
            topic = topic,
            publishContextLines = context.publishContextLines,
            freshnessTier = context.generationOptions.freshnessTier,
            visionCachedAt = Instant.now(),
            reviewType = context.reviewType,
            environment = context.environment,
            captureSummary = context.captureSummary,
            captureConfidence = context.captureConfidence
        )

        // vlByRef holds cached facts plus any facts merged from this call's digest.
        return VLExtractionResult(batchContext = photoContext, vlByRef = visionFactsByAssetRef, creditsRemaining = credits)
    }

    /**
     * Makes at most two attempts, waiting 300 ms only between them. Any Throwable from fetchQuota
     * is caught, and after both attempts fail the fixed value 10 is returned instead of throwing.
     */
    private suspend fun fetchCreditsRemaining(token: String): Int {
        for (attempt in 0 until 2) {
            try {
                return client.fetchQuota(token)
            } catch (error: Throwable) {
                Log.e(TAG, "quota fetch attempt ${attempt + 1} failed: $error")
                if (attempt + 1 < 2) delay(300)
            }
        }
        return 10
    }

    companion object {
        private const val TAG = "social.caption.v2"

        /**
         * Returns null for the presets the request treats as default; the other presets map to
         * their lowercase wire names.
         */
        internal fun voicePresetRaw(preset: SocialVoicePreset): String? = when (preset) {
            SocialVoicePreset.NATURAL, SocialVoicePreset.LIKE_ME -> null
            SocialVoicePreset.LITERARY_YOUTH -> "literary_youth"
            SocialVoicePreset.POET -> "poet"
            SocialVoicePreset.PLAYFUL -> "playful"
            SocialVoicePreset.RESTRAINED -> "restrained"
        }

        /**
         * AUTO returns null so the angle is left out, and every other angle maps to its lowercase
         * wire name.
         */
        internal fun captionAngleWire(angle: SocialCaptionAngle): String? = when (angle) {
            SocialCaptionAngle.AUTO -> null
            SocialCaptionAngle.CONTRAST -> "contrast"
            SocialCaptionAngle.SUSPENSE -> "suspense"
            SocialCaptionAngle.DETAIL -> "detail"
            SocialCaptionAngle.LISTICLE -> "listicle"
        }

        /**
         * The empty check runs before the platform check, so an Instagram call without persona
         * examples still gets the first three fallback strings. With five fallbacks it returns the
         * first three and an empty second list.
         */
        fun resolveFewShots(
            personaExamples: List<SocialCaptionStyleExample>,
            archetype: SocialCaptionArchetype,
            fallback: List<String>,
            platform: SocialPlatform? = null
        ): Pair<List<String>, List<String>> {
            if (personaExamples.isEmpty()) {
                return fallback.take(3) to emptyList()
            }
            if (platform != null && InstagramCaptionPolicy.applies(platform)) {
                // Instagram：不走 splitFewShots，修剪后的非空示例全部放入第二项。
                return emptyList<String>() to personaExamples
                    .map { it.text.trim() }
                    .filter { it.isNotEmpty() }
            }
            // Outside Instagram, splitting persona examples by archetype is left entirely to
            // PublishContextProfile.
            return PublishContextProfile.splitFewShots(
                examples = personaExamples,
                archetype = archetype
            )
        }

        /**
         * Matches returned facts to uploaded refs in two passes. With vlRefs [a, b, c] and
         * photos [{ref a}, {ref x}, {no ref}], a matches directly, then the unmatched results go
         * to b and c in order. Refs left over when there are fewer unmatched results than missing
         * refs stay unmapped, so the returned map can hold fewer entries than vlRefs.
         */
        fun mergeVisionFacts(
            photos: List<VisionPhotoFacts>,
            vlRefs: List<String>
        ): Map<String, VisionPhotoFacts> {
            // An empty upload list returns an empty map even when the digest returned photos.
            val vlRefSet = vlRefs.toSet()
            if (vlRefSet.isEmpty()) return emptyMap()
            val visionMap = mutableMapOf<String, VisionPhotoFacts>()
            val unmatched = mutableListOf<VisionPhotoFacts>()
            var responseIndex = 0
            for (facts in photos) {
                responseIndex++
                val withIndex = facts.copy(index = if (facts.index > 0) facts.index else responseIndex)
                // A ref is trimmed before matching, so " a " matches a. A null or blank ref goes
                // to the unmatched list.
                val ref = withIndex.assetRef?.trim().orEmpty()
                if (ref.isNotEmpty() && vlRefSet.contains(ref)) {
                    // If two results carry the same ref, the later one overwrites the earlier.
                    visionMap[ref] = withIndex
                } else {
                    unmatched += withIndex
                }
            }
            // 未匹配的结果依次补给仍缺失的 ref
            val missingRefs = vlRefs.filterNot { visionMap.containsKey(it) }.toMutableList()
            for (facts in unmatched) {
                // When the missing refs run out, the remaining unmatched results are dropped.
                val assetRef = missingRefs.removeFirstOrNull() ?: break
                // The copied facts take the missing ref's name and keep the index assigned in the
                // first pass.
                visionMap[assetRef] = facts.copy(assetRef = assetRef)
            }
            return visionMap
        }
    }
}
