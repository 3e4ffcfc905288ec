/*
 * Decides whether a candidate pool becomes a full photo mosaic, a single-photo curation, or the
 * GUIDE result, and then assigns photos to cells. compose first settles a per-photo reuse cap and
 * uses it to pick a template and density tier. With a tier, composeFullMosaic builds a mask, seats
 * representative photos at their closest-colored free cells, and fills the rest through fillCell.
 * All of these steps share one usage map, so each photo's count keeps growing across cells.
 * Without a tier, the result is the representative photo closest to the pool-average color.
 */
package com.sysatra.feature.mosaic.domain

object MosaicEngine {

    /**
     * DIGIT_TEXT is offered by default but is absent from the auto-full list, so it only becomes a
     * full mosaic through the preferred-template path in fullMosaicTemplates.
     */
    val defaultAvailableTemplates: List<MosaicTemplate> = listOf(MosaicTemplate.HEART, MosaicTemplate.DIGIT_TEXT, MosaicTemplate.BIG_TEXT)
    val autoFullEligibleTemplates: List<MosaicTemplate> = listOf(MosaicTemplate.HEART, MosaicTemplate.BIG_TEXT)
    /**
     * These region ids are stamped on every full-mosaic cell and are the keys looked up in
     * regionKeywordEmbeddings.
     */
    const val HEART_REGION_ID = "heart"
    const val DIGIT_TEXT_REGION_ID = "digit-text"
    const val BIG_TEXT_REGION_ID = "big-text"

    fun compose(
        pool: List<MosaicCandidate>,
        availableTemplates: List<MosaicTemplate> = defaultAvailableTemplates,
        canvasSide: Int = 2_000,
        preferredTemplate: MosaicTemplate? = null,
        glyphText: String = "爱",
        allowsElevatedReuse: Boolean = false,
        targetColor: (MosaicCellPoint) -> MosaicColorFeature?,
        regionKeywordEmbeddings: Map<String, FloatArray> = emptyMap(),
    ): MosaicComposition {
        // A pool below the curation threshold returns GUIDE before any template or color work, so
        // neither curation nor a full mosaic is attempted.
        if (pool.size < MosaicPoolPolicy.curationOpenThreshold) return MosaicComposition.GUIDE
        // A preferred HEART or DIGIT_TEXT gets a pool-size-dependent cap from the reuse policy.
        // Any other preference, including BIG_TEXT or none, gets the hard cap only when elevated
        // reuse is allowed, and the spec default otherwise.
        val maxReuseCap = if (preferredTemplate == MosaicTemplate.HEART || preferredTemplate == MosaicTemplate.DIGIT_TEXT) {
            MosaicReusePolicy.reuseCapForPreferredTemplate(preferredTemplate, pool.size, allowsElevatedReuse)
        } else if (allowsElevatedReuse) MosaicReusePolicy.maxReuseHardCap else MosaicSpec.MAX_REUSE_PER_PHOTO
        val resolvedGlyphText = MosaicGlyphText.resolvedOrDefault(glyphText)
        // The same cap feeds both the template narrowing and the tier search, so the two tier
        // checks agree on which templates can fill.
        val autoFullTemplates = fullMosaicTemplates(availableTemplates, preferredTemplate, pool.size, maxReuseCap)
        val fullTier = MosaicPoolPolicy.highestFullMosaicTier(
            pool.size,
            autoFullTemplates,
            maxReuseCap,
        )
        // A null tier means no template can fill a full mosaic at this cap, so the pool degrades
        // to curation.
        return if (fullTier != null) {
            composeFullMosaic(
                pool = pool,
                template = fullTier.first,
                tier = fullTier.second,
                canvasSide = canvasSide,
                glyphText = resolvedGlyphText,
                maxReuseCap = maxReuseCap,
                targetColor = targetColor,
                regionKeywordEmbeddings = regionKeywordEmbeddings,
            )
        } else {
            composeCuration(pool, canvasSide)
        }
    }

    /** The available auto-full templates, or only the preferred heart/digit template when it alone can fill a full mosaic. */
    private fun fullMosaicTemplates(
        available: List<MosaicTemplate>,
        preferred: MosaicTemplate?,
        poolCount: Int,
        maxReuseCap: Int,
    ): List<MosaicTemplate> {
        // Because DIGIT_TEXT is never auto-eligible, it is dropped here unless it returns below as
        // the sole preferred template.
        val auto = available.filter { it in autoFullEligibleTemplates }
        // If the preferred heart cannot reach a tier on its own, control falls through to the auto
        // list, which may still contain HEART.
        if (preferred == MosaicTemplate.HEART && preferred in available) {
            val only = listOf(MosaicTemplate.HEART)
            if (MosaicPoolPolicy.highestFullMosaicTier(poolCount, only, maxReuseCap) != null) return only
        }
        if (preferred == MosaicTemplate.DIGIT_TEXT && preferred in available) {
            val only = listOf(MosaicTemplate.DIGIT_TEXT)
            if (MosaicPoolPolicy.highestFullMosaicTier(poolCount, only, maxReuseCap) != null) return only
        }
        return auto
    }

    private fun composeFullMosaic(
        pool: List<MosaicCandidate>,
        template: MosaicTemplate,
        tier: MosaicDensityTier,
        canvasSide: Int,
        glyphText: String,
        maxReuseCap: Int,
        targetColor: (MosaicCellPoint) -> MosaicColorFeature?,
        regionKeywordEmbeddings: Map<String, FloatArray>,
    ): MosaicComposition {
        // A tier can still yield GUIDE when the mask cannot be built, for example for the given
        // glyph text.
        val mask = MosaicMask.make(template, tier, canvasSide, glyphText)
            ?: return MosaicComposition.GUIDE
        // Ceiling of cells per photo; for example, 400 cells over 150 photos gives (400+149)/150 =
        // 3.
        val baseline = if (pool.isEmpty()) maxReuseCap else (mask.cellCount + pool.size - 1) / pool.size
        // Clamped to at least 3 but never above the cap: baseline 2 with cap 5 gives 3, and
        // baseline 7 with cap 5 gives 5.
        val allowedAverageReuse = minOf(maxReuseCap, maxOf(baseline, 3))
        val regionId = regionId(template)
        // Templates missing from the alpha map use 1.0.
        val alpha = MosaicSpec.semanticAlphaByTemplate[template] ?: 1.0f

        // Keyed by localIdentifier; placements of representatives count toward the fill step's
        // reuse limit.
        val usage = mutableMapOf<String, Int>()
        val placed = mutableListOf<MosaicGridCell>()
        val occupied = mutableSetOf<MosaicCellPoint>()

        // The first mask cell's target color guides the whole fill; null means no color guidance.
        val sampleColor = mask.cells.firstOrNull()?.let { targetColor(it) }

        // Representative photos first take their closest free cell.
        for (rep in pool.filter { it.isRepresentative }) {
            // A null result means every mask cell is taken, so the remaining representatives are
            // skipped.
            val point = bestPoint(rep, mask.cells, occupied, targetColor) ?: continue
            occupied.add(point)
            usage[rep.localIdentifier] = (usage[rep.localIdentifier] ?: 0) + 1
            // Representative cells record the first cell's sample color, not their own cell's
            // target color, and are placed without the reuse cap.
            placed.add(
                MosaicGridCell(
                    point.column, point.row, regionId, rep.localIdentifier, sampleColor,
                ),
            )
        }
        // Fill the remaining cells.
        val colorDistanceCache = if (sampleColor == null) emptyMap() else colorDistanceCache(pool, sampleColor)
        // Cells are filled one at a time in mask order, and each fillCell call updates usage
        // before the next cell is chosen.
        val fill = mask.cells.filter { it !in occupied }.map { point ->
            fillCell(
                point, pool, sampleColor, regionId,
                regionKeywordEmbedding = regionKeywordEmbeddings[regionId],
                alpha = alpha, maxReuse = allowedAverageReuse, usage = usage,
                colorDistanceCache = colorDistanceCache,
            )
        }
        // Representative cells come first in the list, followed by fill cells in mask order.
        placed.addAll(fill)
        // Integer division, floored at 1 so a tile wider than the canvas still reports one cell
        // per side.
        return MosaicComposition(
            mode = MosaicSingleMode.FULL_MOSAIC,
            template = template,
            tier = tier,
            gridPerSide = maxOf(1, mask.canvasSide / mask.tileSidePx),
            cells = placed,
            degradeReason = null,
        )
    }

    /**
     * Used when no full tier exists.
     */
    private fun composeCuration(pool: List<MosaicCandidate>, canvasSide: Int): MosaicComposition {
        // A null result here can only come from an empty pool, since nothing is excluded.
        val rep = pickRepresentativePhoto(pool) ?: return MosaicComposition.GUIDE
        val averageColor = rep.colorFeature
        // A single cell at (0,0) with no region; its color is the photo's own feature, which may
        // be null.
        return MosaicComposition(
            mode = MosaicSingleMode.CURATION,
            template = null,
            tier = null,
            gridPerSide = 1,
            cells = listOf(MosaicGridCell(0, 0, null, rep.localIdentifier, averageColor)),
            degradeReason = MosaicDegradeReason.FULL_MOSAIC_UNAVAILABLE,
        )
    }

    /**
     * The target is the same sample color for every cell, so the color ranking is the same each
     * time and only usage shifts the picks.
     */
    private fun fillCell(
        point: MosaicCellPoint,
        pool: List<MosaicCandidate>,
        target: MosaicColorFeature?,
        regionId: String,
        regionKeywordEmbedding: FloatArray?,
        alpha: Float,
        maxReuse: Int,
        usage: MutableMap<String, Int>,
        colorDistanceCache: Map<String, Float>,
    ): MosaicGridCell {
        // No color guidance: spread usage evenly over the pool.
        if (target == null) {
            // This path ignores the reuse cap; the least-used photo wins, and ties go to the
            // earliest photo in pool order.
            val pick = pickLeastUsedPhoto(pool, usage)
            usage[pick.localIdentifier] = (usage[pick.localIdentifier] ?: 0) + 1
            return MosaicGridCell(point.column, point.row, regionId, pick.localIdentifier, null)
        }
        // Color-guided: without a keyword embedding take the closest color under the cap,
        // otherwise color top-K, then semantic pick, falling back to the least-used photo.
        if (regionKeywordEmbedding == null) {
            // This runs when the region has no keyword embedding.
            val best = pickBestUnderCap(pool, colorDistanceCache, usage, maxReuse)
            if (best != null) {
                usage[best.localIdentifier] = (usage[best.localIdentifier] ?: 0) + 1
                return MosaicGridCell(point.column, point.row, regionId, best.localIdentifier, target)
            }
            // A null best means every photo has reached the cap, so the least-used photo is reused
            // beyond it.
            val fallback = pickLeastUsedPhoto(pool, usage)
            usage[fallback.localIdentifier] = (usage[fallback.localIdentifier] ?: 0) + 1
            return MosaicGridCell(point.column, point.row, regionId, fallback.localIdentifier, target)
        }
        // Top-K photos that have already hit the cap are discarded; if none remain, top-K is
        // recomputed over only the photos still under the cap.
        val topK = MosaicMatcher.colorTopK(pool, target, usageCounts = usage, distanceCache = colorDistanceCache)
            .filter { (usage[it.localIdentifier] ?: 0) < maxReuse }
        val candidates = topK.ifEmpty {
            val untouched = pool.filter { (usage[it.localIdentifier] ?: 0) < maxReuse }
            MosaicMatcher.colorTopK(untouched, target, usageCounts = usage, distanceCache = colorDistanceCache)
        }
        if (candidates.isEmpty()) {
            val fallback = pickLeastUsedPhoto(pool, usage)
            usage[fallback.localIdentifier] = (usage[fallback.localIdentifier] ?: 0) + 1
            return MosaicGridCell(point.column, point.row, regionId, fallback.localIdentifier, target)
        }
        // If the semantic step returns nothing, the least-used photo from the whole pool is taken,
        // even if it is over the cap.
        val best = MosaicMatcher.semanticBest(candidates, target, regionKeywordEmbedding, alpha, usage, colorDistanceCache)
            ?: pickLeastUsedPhoto(pool, usage)
        usage[best.localIdentifier] = (usage[best.localIdentifier] ?: 0) + 1
        return MosaicGridCell(point.column, point.row, regionId, best.localIdentifier, target)
    }

    /** Best (lowest-colorDistance, then uses, then id) photo still under the reuse cap. */
    private fun pickBestUnderCap(
        pool: List<MosaicCandidate>,
        distanceCache: Map<String, Float>,
        usage: Map<String, Int>,
        maxReuse: Int,
    ): MosaicCandidate? {
        // The first photo under the cap always replaces the initial null, because its distance or
        // use count beats the MAX_VALUE starting values.
        var bestPhoto: MosaicCandidate? = null
        var bestUses = Int.MAX_VALUE
        var bestDistance = Float.MAX_VALUE
        for (candidate in pool) {
            val uses = usage[candidate.localIdentifier] ?: 0
            if (uses >= maxReuse) continue
            // Photos with no cached distance stay eligible but rank behind every photo that has
            // one.
            val distance = distanceCache[candidate.localIdentifier] ?: Float.MAX_VALUE
            // Ties on distance go to fewer uses, then to the lexicographically smaller id; for
            // example, A at 0.2 with 1 use loses to B at 0.2 with 0 uses.
            val replace = distance < bestDistance ||
                (distance == bestDistance && (uses < bestUses || (uses == bestUses && candidate.localIdentifier < (bestPhoto?.localIdentifier ?: candidate.localIdentifier))))
            if (replace) { bestPhoto = candidate; bestUses = uses; bestDistance = distance }
        }
        return bestPhoto
    }

    /**
     * Photos without a color feature get no entry, so the lookups above fall back to their
     * MAX_VALUE defaults.
     */
    private fun colorDistanceCache(
        pool: List<MosaicCandidate>,
        target: MosaicColorFeature,
    ): Map<String, Float> = pool.mapNotNull { candidate ->
        candidate.colorFeature?.let { feature -> candidate.localIdentifier to MosaicColorFeature.colorDistance(feature, target) }
    }.toMap()

    /**
     * The exhaustive when makes any new template fail to compile until it is given a region id.
     */
    private fun regionId(template: MosaicTemplate): String = when (template) {
        MosaicTemplate.HEART -> HEART_REGION_ID
        MosaicTemplate.DIGIT_TEXT -> DIGIT_TEXT_REGION_ID
        MosaicTemplate.BIG_TEXT -> BIG_TEXT_REGION_ID
    }

    /** The photo whose color feature is closest to the pool-average color, preferring the
     *  representative subset `isRepresentative`. Falls back to the first photo when no photo
     *  has a color feature, and returns null when nothing is left after `excluding`. */
    @JvmOverloads
    fun pickRepresentativePhoto(from: List<MosaicCandidate>, excluding: Set<String> = emptySet()): MosaicCandidate? {
        // Exclusion matches on localIdentifier.
        val pool = from.filterNot { it.localIdentifier in excluding }
        if (pool.isEmpty()) return null
        // Prefer the representative subset; fall back to the whole pool.
        val repPool = pool.filter { it.isRepresentative }.ifEmpty { pool }
        val features = repPool.mapNotNull { it.colorFeature }
        // With no color features at all, the result is the first photo of the preferred subset.
        if (features.isEmpty()) return repPool.first()
        val avg = average(features)
        // Photos lacking a feature rank last, and ties keep the earliest photo in order.
        return repPool.minBy { photo ->
            photo.colorFeature?.let { MosaicColorFeature.colorDistance(it, avg) } ?: Float.MAX_VALUE
        }
    }

    /** The pool-average color feature, or null when no photo has one. */
    fun averageColor(of: List<MosaicCandidate>): MosaicColorFeature? {
        // This uses the whole list, not only representatives, unlike pickRepresentativePhoto.
        val features = of.mapNotNull { it.colorFeature }
        return if (features.isEmpty()) null else average(features)
    }

    /**
     * minByOrNull keeps the first minimum, so ties resolve to pool order.
     */
    private fun pickLeastUsedPhoto(pool: List<MosaicCandidate>, usage: Map<String, Int>): MosaicCandidate =
        pool.minByOrNull { usage[it.localIdentifier] ?: 0 } ?: pool.first()

    /** Free cell whose target color is closest to this representative's color. */
    private fun bestPoint(
        representative: MosaicCandidate,
        cells: List<MosaicCellPoint>,
        occupied: Set<MosaicCellPoint>,
        targetColor: (MosaicCellPoint) -> MosaicColorFeature?,
    ): MosaicCellPoint? {
        // A representative without color takes the first free cell in mask order.
        val rep = representative.colorFeature ?: return cells.firstOrNull { it !in occupied }
        var best: MosaicCellPoint? = null
        var bestD = Float.MAX_VALUE
        for (p in cells) {
            if (p in occupied) continue // already taken by another representative
            val t = targetColor(p)
            // Cells without a target color never win, because the comparison is strict against a
            // MAX_VALUE start; if every free cell lacks one, the first free cell is used.
            val d = if (t != null) MosaicColorFeature.colorDistance(rep, t) else Float.MAX_VALUE
            if (d < bestD) { bestD = d; best = p }
        }
        return best ?: cells.firstOrNull { it !in occupied }
    }

    /** Component-wise average of color features. */
    private fun average(features: List<MosaicColorFeature>): MosaicColorFeature {
        // Every histogram is read at indices 0..63, so each feature must have at least 64 bins.
        val size = 64
        val hist = FloatArray(size)
        var r = 0f; var g = 0f; var b = 0f
        for (f in features) {
            for (i in 0 until size) hist[i] += f.histogram[i]
            r += f.averageColor.r; g += f.averageColor.g; b += f.averageColor.b
        }
        // Both callers pass a non-empty list, so n is never zero.
        val n = features.size.toFloat()
        for (i in 0 until size) hist[i] /= n
        return MosaicColorFeature(histogram = hist, averageColor = MosaicColorFeature.Rgb(r / n, g / n, b / n))
    }
}
