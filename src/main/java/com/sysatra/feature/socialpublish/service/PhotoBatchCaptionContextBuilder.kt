/*
 * Turns each photo's image digest, plus any vision-model facts found in a ref-keyed map, into one
 * batch context for caption generation. Each ref paired with its digest becomes a
 * PhotoCaptionFacts with a 1-based index and a string metadata map. When the map has facts for
 * that ref they are used unchanged and tagged "qwen_vl". Otherwise a VisionPhotoFacts is built
 * from the digest fields and tagged "local_enriched". Batch-level arguments pass through
 * unchanged, except the vision cache time, which becomes its ISO-8601 string; the builder keeps no
 * state.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionContextConfidence
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import com.sysatra.feature.socialpublish.domain.CaptionFreshnessTier
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.PhotoCaptionFacts
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import java.time.Instant

/**
 * 将图像摘要（+ 可选 Qwen-VL 结果）归并为文案生成上下文。
 */
object PhotoBatchCaptionContextBuilder {

    /**
     * Vision facts are looked up by ref string, so a key in vlByRef that matches no paired ref
     * never reaches the result.
     */
    fun build(
        batchId: String,
        orderedRefs: List<String>,
        digests: List<ImageTextDigest>,
        vlByRef: Map<String, VisionPhotoFacts>,
        batchHints: List<String>,
        topic: String,
        publishContextLines: List<String>,
        freshnessTier: CaptionFreshnessTier? = null,
        visionCachedAt: Instant?,
        reviewType: String? = null,
        environment: CaptionEnvironmentContext? = null,
        captureSummary: String? = null,
        captureConfidence: CaptionContextConfidence? = null
    ): PhotoBatchCaptionContext {
        // Refs and digests are paired positionally; extra entries on either side are ignored.
        val photoFacts = orderedRefs.zip(digests).mapIndexed { index, (ref, digest) ->
            val vl = vlByRef[ref]
            // The four digest keys are always present, with personCount written as text (2 becomes
            // "2"). Location and time appear only when non-null and non-empty. self_present
            // appears only when the flag is true, so null and false are both left out.
            val signals = buildMap {
                put("subject_affinity", digest.subjectAffinity)
                put("person_count", digest.personCount.toString())
                put("dominant_tone", digest.dominantTone)
                put("aspect", digest.aspect)
                (digest.location?.takeIf { it.isNotEmpty() })?.let { put("location_city", it) }
                (digest.timeContext?.takeIf { it.isNotEmpty() })?.let { put("time_context", it) }
                if (digest.selfPresent == true) put("self_present", "true")
            }
            // The digest signals are attached even when model facts are used; the index is
            // 1-based, so the third pair gets 3.
            if (vl != null) {
                PhotoCaptionFacts(index + 1, ref, "qwen_vl", vl, signals)
            } else {
                // The fallback reuses digest fields: sceneSummary fills both scene and narrative,
                // and dominantTone fills both mood and color. A personCount of 3 gives "3人", and
                // zero or less gives the fixed none text. Only a null location falls back to the
                // placeholder, so an empty location, which the signals skip, is copied here as it
                // is.
                PhotoCaptionFacts(
                    index = index + 1,
                    assetRef = ref,
                    visionSource = "local_enriched",
                    vision = VisionPhotoFacts(
                        index = index + 1,
                        assetRef = ref,
                        scene = digest.sceneSummary,
                        people = if (digest.personCount > 0) "${digest.personCount}人" else "无",
                        locationVisual = digest.location ?: "未知",
                        action = "未知",
                        visibleObjects = digest.subjectAffinity,
                        mood = digest.dominantTone,
                        color = digest.dominantTone,
                        style = digest.aspect,
                        season = "未知",
                        narrative = digest.sceneSummary
                    ),
                    metadata = signals
                )
            }
        }

        // photoCount counts every ref, so it exceeds photoFacts.size when digests are fewer than
        // refs.
        return PhotoBatchCaptionContext(
            batchId = batchId,
            photoCount = orderedRefs.size,
            vlPhotoCount = photoFacts.count { it.visionSource == "qwen_vl" },
            photos = photoFacts,
            batchHints = batchHints,
            topic = topic,
            publishContextLines = publishContextLines,
            freshnessTier = freshnessTier,
            visionCachedAt = visionCachedAt?.toString(),
            reviewType = reviewType,
            environment = environment,
            captureSummary = captureSummary,
            captureConfidence = captureConfidence
        )
    }
}
