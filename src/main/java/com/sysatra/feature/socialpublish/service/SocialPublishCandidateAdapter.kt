package com.sysatra.feature.socialpublish.service

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.AspectClass
import com.sysatra.feature.socialpublish.domain.ImageLayoutFeatures
import com.sysatra.feature.socialpublish.domain.SocialDigestExtracted
import com.sysatra.feature.socialpublish.domain.SocialDraftExtractedItem
import com.sysatra.feature.socialpublish.domain.SubjectClass
import com.sysatra.feature.socialpublish.domain.ToneClass
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Builds deterministic [AutoSuggestEngine.Candidate] values and compact extracted metadata for the
 * social-publish picker from indexed [LocalAssetEntity] rows.
 *
 * **aestheticScore contract:** based on {@code memoryScore}, adjusted for faces and blur; {@code qualityScore} is NOT used.
 *
 * **groupId fallback contract:** {@code "burst:" + burstGroupId} (non-empty, scene grouping enabled) →
 * {@code "dup:" + duplicateGroupId} (non-empty) → {@code "solo:" + mediaId.toString()}.
 *
 * **daysAgo contract:** calendar days in the given zone between the capture (or index) date and
 * {@code now} when metadata exists, else {@code Int.MAX_VALUE}.
 *
 * Pure: no Android imports, pure in-memory mapping over a provided record list.
 */
object SocialPublishCandidateAdapter {

    /** Solo media fallback groupId prefix (stable by mediaId). */
    const val SOLO_GROUP_PREFIX: String = "solo:"

    private const val AESTHETIC_FACE_BONUS: Double = 0.06
    private const val AESTHETIC_BLUR_PENALTY: Double = 0.15
    private const val AESTHETIC_MIN_SCORE: Double = 0.2
    private const val AESTHETIC_MAX_SCORE: Double = 1.0
    private const val landscapeAspectRatioLowerBound: Double = 1.2
    private const val portraitAspectRatioUpperBound: Double = 0.85
    private const val visionLabelMinConfidence: Double = 0.3
    private val defaultDominantTone: ToneClass = ToneClass.LIGHT
    private object ContentKind {
        /**
         * Shares the excluded value with SocialPublishContentKind; compared against lowercased
         * contentKindRaw.
         */
        const val VIDEO = SocialPublishContentKind.VIDEO
        const val SCREENSHOT = "screenshot"
    }

    private data class VisionSceneLabelLite(
        val id: String,
        val confidence: Double,
    )

    private object VisionTopLabelsLite {
        fun decodeLabels(json: String?): List<VisionSceneLabelLite> {
            if (json.isNullOrBlank()) return emptyList()
            val payload = json.trim()
            // Only a bracketed array payload is scanned; anything else yields no labels rather
            // than an error.
            if (!payload.startsWith('[') || !payload.endsWith(']')) return emptyList()

            val objectRegex = Regex(
                pattern = """"id"\s*:\s*"([^"]+)"\s*,\s*"confidence"\s*:\s*([0-9.]+(?:[eE][+-]?[0-9]+)?)""",
            )
            return objectRegex.findAll(payload).map { match ->
                VisionSceneLabelLite(
                    id = match.groupValues[1],
                    confidence = match.groupValues[2].toDoubleOrNull() ?: 0.0,
                )
            }.toList()
        }
    }

    /**
     * Filters indexed rows to browsable publish-picker candidates and bounds the list.
     *
     * **Excluded:** user-hidden ({@code userHiddenAtMillis} set), folded ({@code shouldFold = true}),
     * video ({@code contentKindRaw = "video"}), screenshot ({@code contentKindRaw = "screenshot"}).
     * Rows with null {@code contentKindRaw} are treated as browsable.
     *
     * Sorted newest-first by {@code dateTakenMillis} then bounded to [fetchLimit].
     */
    fun browsableRecords(records: List<LocalAssetEntity>, fetchLimit: Int = 4000): List<LocalAssetEntity> {
        // Filtering happens before sorting and take, so fetchLimit counts only browsable rows. A
        // null contentKindRaw passes both kind checks because null never equals a string. The sort
        // is stable, so equal dateTakenMillis keep input order.
        return records
            .asSequence()
            .filter { r ->
                r.userHiddenAtMillis == null &&
                    r.shouldFold != true &&
                    r.contentKindRaw?.lowercase() != ContentKind.VIDEO &&
                    r.contentKindRaw?.lowercase() != ContentKind.SCREENSHOT
            }
            .sortedByDescending { it.dateTakenMillis }
            .take(fetchLimit)
            .toList()
    }

    /** Stable mediaId -> record lookup for validation and hydration. */
    fun recordMap(records: List<LocalAssetEntity>): Map<String, LocalAssetEntity> {
        // associateBy keeps the last record when mediaIds repeat.
        return records.associateBy { it.mediaId.toString() }
    }

    /**
     * Builds candidates only for already-browsable rows (call after {@link browsableRecords}).
     *
     * @param softGroupIds optional mediaId -> soft group id; applied only to rows without a hard group.
     */
    fun buildCandidates(
        records: List<LocalAssetEntity>,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
        softGroupIds: Map<String, String> = emptyMap(),
    ): List<AutoSuggestEngine.Candidate> {
        return records.map { r ->
            AutoSuggestEngine.Candidate(
                ref = r.mediaId.toString(),
                groupId = presentationGroupId(r, softGroupIds),
                aestheticScore = aestheticScore(r),
                daysAgo = calendarDaysAgo(r, now, zoneId),
            )
        }
    }

    /** Effective age in device-local calendar days from capture time or index time. */
    fun calendarDaysAgo(
        record: LocalAssetEntity,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Int = calendarDaysAgoInternal(record, now, zoneId)

    /** Builds compact extracted items for local draft building (max 60). */
    fun extractedItems(
        records: List<LocalAssetEntity>,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<SocialDraftExtractedItem> {
        // Only the first 60 input rows are mapped, in input order. Group ids here are hard-only,
        // without soft grouping.
        return records.take(60).map { r ->
            val extracted = extracted(r)
            SocialDraftExtractedItem(
                ref = r.mediaId.toString(),
                extracted = extracted,
                groupId = presentationGroupId(r),
                freshnessDays = calendarDaysAgo(r, now, zoneId),
                place = r.placeName?.takeIf { it.isNotBlank() } ?: r.placeClusterDisplayName?.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Hard-only group id (`burst:` / `dup:` / `solo:`) for presentation and digest keys.
     * Does not use soft neighbor grouping.
     */
    fun presentationGroupId(record: LocalAssetEntity): String {
        // Burst groups count only while scene grouping is enabled; otherwise a burst row falls
        // through to its duplicate group or solo.
        if (SceneGroupingFeature.isEnabled()) {
            record.burstGroupId?.takeIf { it.isNotEmpty() }?.let { return "burst:$it" }
        }
        record.duplicateGroupId?.takeIf { it.isNotEmpty() }?.let { return "dup:$it" }
        // Fallback: stable per mediaId (never throw on blank/missing).
        return "$SOLO_GROUP_PREFIX${record.mediaId}"
    }

    /**
     * Presentation group id with optional soft-grouping for **solo** rows only.
     * Hard groups (`burst:` / `dup:`) always win over soft ids.
     */
    fun presentationGroupId(
        record: LocalAssetEntity,
        softGroupIds: Map<String, String>,
    ): String {
        val hard = presentationGroupId(record)
        // The solo prefix is the only signal that no hard group exists, so soft ids can never
        // replace burst or dup ids.
        if (!hard.startsWith(SOLO_GROUP_PREFIX)) return hard
        val key = record.mediaId.toString()
        return softGroupIds[key] ?: hard
    }

    /** Deterministic aesthetic score in [0.2, 1.0]. **Does NOT read qualityScore.** */
    fun aestheticScore(record: LocalAssetEntity): Double {
        // memoryScore is clamped first so the bonus and penalty start from [0, 1]. For 0.9 with
        // open-eyed faces and blur, 0.9 + 0.06 - 0.15 = 0.81. For 0.1 with blur, -0.05 is clamped
        // up to 0.2.
        var score = record.memoryScore.coerceIn(0.0, 1.0)
        // Closed eyes cancel the face bonus; negative faceCount counts as no faces.
        if (record.faceCount.coerceAtLeast(0) > 0 && !record.hasClosedEyes) {
            score += AESTHETIC_FACE_BONUS
        }
        if (record.isBlurry) {
            score -= AESTHETIC_BLUR_PENALTY
        }
        return score.coerceIn(AESTHETIC_MIN_SCORE, AESTHETIC_MAX_SCORE)
    }

    fun extracted(record: LocalAssetEntity): SocialDigestExtracted {
        // Dimensions below 1 are raised to 1 to avoid dividing by zero, so a 0x0 row gives 1.0
        // (SQUARE). 4000x3000 gives 1.333 (LANDSCAPE).
        val aspectRatio = record.width.coerceAtLeast(1).toDouble() / record.height.coerceAtLeast(1).toDouble()
        val faceCount = record.faceCount.coerceAtLeast(0)
        val visionTopLabels = VisionTopLabelsLite.decodeLabels(record.visionTopLabelsJSON)
        val features = ImageLayoutFeatures(
            aspect = aspectClass(aspectRatio),
            aspectRatio = aspectRatio,
            dominantTone = defaultDominantTone,
            subjectAffinity = subjectClass(record, faceCount, visionTopLabels),
            aestheticScore = aestheticScore(record),
        )
        return SocialDigestExtracted(
            features = features,
            rawOcr = "",
            faceCount = faceCount,
        )
    }

    private fun aspectClass(aspectRatio: Double): AspectClass {
        return when {
            // Both bounds are strict: exactly 1.2 or 0.85 is SQUARE.
            aspectRatio > landscapeAspectRatioLowerBound -> AspectClass.LANDSCAPE
            aspectRatio < portraitAspectRatioUpperBound -> AspectClass.PORTRAIT
            else -> AspectClass.SQUARE
        }
    }

    /**
     * Best-effort subject-class signal from content kind, face count and the first confident
     * vision label; falls back to OTHER when nothing matches.
     */
    private fun subjectClass(
        record: LocalAssetEntity,
        faceCount: Int,
        visionLabels: List<VisionSceneLabelLite>,
    ): SubjectClass {
        // Substring checks run in order and content kind wins over faces and labels, so a kind
        // containing both "food" and "pet" is FOOD.
        val contentKind = record.contentKindRaw?.lowercase().orEmpty()
        if (contentKind.contains("food")) return SubjectClass.FOOD
        if (contentKind.contains("pet")) return SubjectClass.PET
        if (contentKind.contains("baby") || contentKind.contains("party") || contentKind.contains("people")) {
            return SubjectClass.PEOPLE
        }
        if (contentKind.contains("scenery") || contentKind.contains("seaside") || contentKind.contains("flower")) {
            return SubjectClass.SCENERY
        }
        if (faceCount > 0) return SubjectClass.PEOPLE

        // Takes the first label above the threshold in list order, not the highest-confidence one.
        val dominantVisionLabel = visionLabels.firstOrNull { it.confidence > visionLabelMinConfidence }
        if (dominantVisionLabel != null) {
            return classifyVisionLabel(dominantVisionLabel.id)
        }
        return SubjectClass.OTHER
    }

    private fun classifyVisionLabel(label: String): SubjectClass {
        val normalized = label.lowercase()
        // Checks run in order, so a label with keywords from several groups takes the earliest
        // group.
        if (normalized.contains("food") || normalized.contains("meal") || normalized.contains("drink") || normalized.contains("coffee")) {
            return SubjectClass.FOOD
        }
        if (normalized.contains("dog") || normalized.contains("cat") || normalized.contains("pet") || normalized.contains("animal")) {
            return SubjectClass.PET
        }
        if (normalized.contains("mountain") || normalized.contains("beach") || normalized.contains("sky") ||
            normalized.contains("landscape") || normalized.contains("outdoor") || normalized.contains("tree")
        ) {
            return SubjectClass.SCENERY
        }
        if (normalized.contains("person") || normalized.contains("people") || normalized.contains("face") || normalized.contains("portrait")) {
            return SubjectClass.PEOPLE
        }
        return SubjectClass.OTHER
    }

    private fun calendarDaysAgoInternal(
        record: LocalAssetEntity,
        now: Instant,
        zoneId: ZoneId,
    ): Int {
        // A dateTakenMillis of zero or less counts as missing and indexedAt is used instead; with
        // neither, the row sorts as oldest.
        val capturedMs = record.dateTakenMillis.takeIf { it > 0 } ?: record.indexedAt ?: return Int.MAX_VALUE
        val nowDate = now.toLocalDateIn(zoneId)
        val capturedDate = Instant.ofEpochMilli(capturedMs).toLocalDateIn(zoneId)
        // Days are counted between calendar dates, so 23:00 yesterday to 01:00 today is 1. Future
        // captures clamp to 0.
        return ChronoUnit.DAYS.between(capturedDate, nowDate).toInt().coerceAtLeast(0)
    }
}
