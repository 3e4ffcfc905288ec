/*
 * Decides whether a photo shows a meal. A food content dimension settles it first; otherwise
 * Vision labels decide, through either one food label at modest confidence or two distinct
 * tableware labels at high confidence. The raw-string overload does cheap substring checks on the
 * JSON text, then decodes the labels with regexes and hands them to the typed overload.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Meal / food photo inference.
 * 服务端 content_dimension_ids 为主信号;Vision 作兜底。
 */
object MealPhotoSignal {
    const val FOOD_DIMENSION_ID = "food"

    val foodVisionIdentifiers: Set<String> = setOf(
        "food",
        "meal",
        "dessert",
        "fruit",
        "bread",
        "baked goods",
        "cuisine",
        "dish",
        "snack",
    )
    val tablewareVisionIdentifiers: Set<String> = setOf(
        "tableware",
        "utensil",
        "plate",
        "bowl",
        "saucer",
    )
    const val FOOD_LABEL_MIN_CONFIDENCE = 0.25
    const val TABLEWARE_MIN_CONFIDENCE = 0.85
    const val TABLEWARE_DISTINCT_LABEL_MINIMUM = 2

    fun isMeal(
        dimensionIds: Set<String>?,
        labels: List<VisionLabel>,
    ): Boolean {
        // A null dimension set falls through to the label checks.
        if (dimensionIds?.contains(FOOD_DIMENSION_ID) == true) return true
        if (labels.any { isFoodLabel(it) }) return true
        // Ids are deduplicated, so "plate" at 0.9 twice gives one hit and false, while "plate" 0.9
        // plus "bowl" 0.86 gives true.
        val tablewareHits = labels
            .filter { it.confidence >= TABLEWARE_MIN_CONFIDENCE && it.id in tablewareVisionIdentifiers }
            .map { it.id }
            .toSet()
        return tablewareHits.size >= TABLEWARE_DISTINCT_LABEL_MINIMUM
    }

    fun isMeal(
        contentDimensionIdsRaw: String?,
        visionTopLabelsJSON: String?,
    ): Boolean {
        // A plain substring match, so "\"food\"" anywhere in the raw text counts.
        if (contentDimensionIdsRaw?.containsAnyQuotedToken(foodDimensionTokens) == true) return true
        val json = visionTopLabelsJSON ?: return false
        // No known identifier appears quoted, so no decoded label could pass either check and
        // decoding is skipped.
        if (!json.containsAnyQuotedToken(labelTokens)) return false
        return isMeal(null, decodeLabels(json))
    }

    fun decodeLabels(json: String?): List<VisionLabel> {
        val raw = json?.takeIf { it.isNotBlank() } ?: return emptyList()
        val inner = raw.trim().removePrefix("[").removeSuffix("]")
        if (inner.isBlank()) return emptyList()
        // Matches only objects with "id" before "confidence". A confidence that fails to parse
        // becomes 0.0.
        val objectMatches = Regex("""\{\s*"id"\s*:\s*"([^"]+)"\s*,\s*"confidence"\s*:\s*([0-9.]+(?:[eE][+-]?[0-9]+)?)""")
            .findAll(inner)
            .map { match ->
                VisionLabel(
                    id = match.groupValues[1],
                    confidence = match.groupValues[2].toDoubleOrNull() ?: 0.0,
                )
            }
            .toList()
        if (objectMatches.isNotEmpty()) return objectMatches
        // Fallback for plain string arrays. Every quoted string becomes a label with confidence
        // 1.0, which clears both thresholds.
        return Regex(""""([^"]+)"""")
            .findAll(inner)
            .map { VisionLabel(id = it.groupValues[1], confidence = 1.0) }
            .toList()
    }

    private fun isFoodLabel(label: VisionLabel): Boolean =
        label.confidence >= FOOD_LABEL_MIN_CONFIDENCE && label.id in foodVisionIdentifiers

    private val foodDimensionTokens: List<String> = listOf("\"$FOOD_DIMENSION_ID\"")
    private val labelTokens: List<String> =
        (foodVisionIdentifiers + tablewareVisionIdentifiers).sorted().map { "\"$it\"" }

    private fun String.containsAnyQuotedToken(tokens: List<String>): Boolean =
        tokens.any { contains(it) }

    data class VisionLabel(
        val id: String,
        val confidence: Double,
    )
}
