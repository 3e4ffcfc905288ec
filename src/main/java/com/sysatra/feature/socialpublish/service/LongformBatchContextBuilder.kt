/*
 * Builds the caption context for a long-form article run by combining cached vision facts for its
 * photos with newly generated ones. It assembles the extracted items in the user's selected order
 * and loads any cached facts for each ref. When upload is allowed, it encodes the uncached
 * representative photos as JPEG and sends them in one vision digest request. Each mapped result is
 * saved back to the per-ref cache. Each of the four returns passes the same assembled refs and
 * digests, the facts collected so far and the digest cache key as batch id to
 * PhotoBatchCaptionContextBuilder.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Base64
import android.util.Log
import com.sysatra.feature.socialpublish.domain.CaptionFreshnessTier
import com.sysatra.feature.socialpublish.domain.LongformArticleRunInput
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import com.sysatra.feature.socialpublish.domain.VisionRepresentativePhotoSpec
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LongformBatchContextBuilder @Inject constructor(
    private val captionClient: SocialCaptionClient,
    private val cloudVisionImageEncoder: CloudVisionImageEncoder,
    private val photoVisionPerRefCacheStore: PhotoVisionPerRefCacheStore,
    private val photoVisionDigestCacheStore: PhotoVisionDigestCacheStore,
) {
    suspend fun build(
        input: LongformArticleRunInput,
        topic: String,
        cacheBucket: String,
        authToken: String,
        allowCloudVisionUpload: Boolean = true,
    ): PhotoBatchCaptionContext {
        // The raw extraction order is used only for the digest key. Every later step uses
        // assembled.orderedRefs instead.
        val ordered = input.extractedItems.map { it.ref }
        val mod = input.modificationDatesByRef
        // The user's selection is preserved, and the resulting orderedRefs drive cache lookups,
        // the choice of uploads and image numbering.
        val assembled = SocialDraftAssembler.assembleExtracted(
            items = input.extractedItems,
            platform = SocialPlatform.XIAOHONGSHU,
            selectionPolicy = SocialDraftAssembler.DraftSelectionPolicy.PRESERVE_USER_SELECTION,
        )
        // The key is derived from the refs, their modification dates and the bucket. It serves as
        // batchId for both the digest request and the returned context.
        val digestCacheKey = photoVisionDigestCacheStore.cacheKey(
            ordered,
            mod,
            cacheBucket,
        )
        val visionFacts = mutableMapOf<String, VisionPhotoFacts>()
        // A ref with no modification date uses 0L in both the cache check and the load, so both
        // hit the same entry. If a ref passes the check but its load returns null, it is left out
        // of visionFacts.
        assembled.orderedRefs.forEach { ref ->
            if (hasVLCache(mod, cacheBucket, ref)) {
                photoVisionPerRefCacheStore.load(
                    ref,
                    mod[ref] ?: 0L,
                    cacheBucket,
                )?.let { visionFacts[ref] = it }
            }
        }

        // Without upload permission, no network call is made and the context holds only cached
        // facts.
        if (!allowCloudVisionUpload) {
            return PhotoBatchCaptionContextBuilder.build(
                batchId = digestCacheKey,
                orderedRefs = assembled.orderedRefs,
                digests = assembled.digests,
                vlByRef = visionFacts,
                batchHints = emptyList(),
                topic = topic,
                publishContextLines = emptyList(),
                freshnessTier = CaptionFreshnessTier.RECENT,
                visionCachedAt = Instant.now(),
            )
        }

        val defaultPending = photoVisionPerRefCacheStore.defaultPendingVLRefs(
            assembled.orderedRefs,
            mod,
            cacheBucket,
        )
        // The cache check is passed as the predicate, so refs that already have facts are kept out
        // of the upload.
        val vlCandidates = SocialCaptionCreditCalculator.pendingUploadRefs(defaultPending) { ref ->
            hasVLCache(mod, cacheBucket, ref)
        }
        // With nothing pending, the context is built from cached facts alone.
        if (vlCandidates.isEmpty()) {
            return PhotoBatchCaptionContextBuilder.build(
                batchId = digestCacheKey,
                orderedRefs = assembled.orderedRefs,
                digests = assembled.digests,
                vlByRef = visionFacts,
                batchHints = emptyList(),
                topic = topic,
                publishContextLines = emptyList(),
                freshnessTier = CaptionFreshnessTier.RECENT,
                visionCachedAt = Instant.now(),
            )
        }

        val uploadRefs = VisionRepresentativePhotoSpec.vlRefsForUpload(
            vlCandidates.toList(),
            assembled.orderedRefs,
        )
        // A ref whose encoding returns null is skipped and gets no input.
        val vlUploadInputs = buildList {
            uploadRefs.forEach { ref ->
                cloudVisionImageEncoder.encodeJPEG(ref)?.let { encoded ->
                    // 1-based position in the ordered refs; refs outside it are appended after the current inputs
                    val imageId = assembled.orderedRefs.indexOf(ref) + 1
                    // Example: if two inputs are already added, a ref missing from orderedRefs
                    // gets indexOf -1 + 1 = 0, so it falls back to index 3.
                    add(
                        VisionDigestImageInput(
                            index = if (imageId > 0) imageId else this@buildList.size + 1,
                            assetRef = ref,
                            base64JPEG = Base64.encodeToString(
                                encoded.jpeg,
                                Base64.NO_WRAP,
                            ),
                        ),
                    )
                }
            }
        }
        // If every encoding failed, no request is sent.
        if (vlUploadInputs.isEmpty()) {
            return PhotoBatchCaptionContextBuilder.build(
                batchId = digestCacheKey,
                orderedRefs = assembled.orderedRefs,
                digests = assembled.digests,
                vlByRef = visionFacts,
                batchHints = emptyList(),
                topic = topic,
                publishContextLines = emptyList(),
                freshnessTier = CaptionFreshnessTier.RECENT,
                visionCachedAt = Instant.now(),
            )
        }

        // Any exception from the request or mapping is logged and swallowed. The context is still
        // built, keeping any facts saved before the failure.
        try {
            val response = captionClient.generateVisionDigest(
                VisionDigestAPIRequest(
                    batchId = digestCacheKey,
                    images = vlUploadInputs,
                ),
                authToken,
            )
            val mapped = SocialCaptionV2Orchestrator.mergeVisionFacts(
                photos = response.photos,
                vlRefs = vlUploadInputs.map { it.assetRef },
            )
            mapped.forEach { (ref, facts) ->
                visionFacts[ref] = facts
                // The save uses the same 0L date fallback as the lookup, so a later build finds
                // this entry.
                photoVisionPerRefCacheStore.save(facts, ref, mod[ref] ?: 0L, cacheBucket)
            }
            Log.i(TAG, "longform VL ok mapped=${mapped.size}")
        } catch (e: Exception) {
            Log.e(TAG, "longform VL failed: $e")
        }

        // The context merges fresh facts with the cached ones loaded earlier.
        return PhotoBatchCaptionContextBuilder.build(
            batchId = digestCacheKey,
            orderedRefs = assembled.orderedRefs,
            digests = assembled.digests,
            vlByRef = visionFacts,
            batchHints = emptyList(),
            topic = topic,
            publishContextLines = emptyList(),
            freshnessTier = CaptionFreshnessTier.RECENT,
            visionCachedAt = Instant.now(),
        )
    }

    /**
     * A ref missing from the date map is checked with date 0L.
     */
    private fun hasVLCache(
        modificationDatesByRef: Map<String, Long>,
        cacheBucket: String,
        ref: String,
    ): Boolean = photoVisionPerRefCacheStore.hasCache(ref, modificationDatesByRef[ref] ?: 0L, cacheBucket)

    private companion object {
        const val TAG = "longform.batch"
    }
}
