/*
 * Counts distinct named places per category, keeping only places that map to a category and have
 * at least one timeline-eligible bound identifier. It then keeps categories with two or more
 * places, sorts them by count, and returns at most six.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object CharacterSketchPlaceCategoryBuilder {
    const val MIN_PLACES_PER_CATEGORY = 2
    const val MAX_CATEGORY_COUNT = 6

    fun build(
        inputs: List<ConfirmedPlaceCategoryInput>,
        isTimelineEligible: (String) -> Boolean,
    ): List<CharacterPlaceCategoryStat> {
        val seenNames = mutableSetOf<String>()
        val counts = mutableMapOf<CharacterPlaceCategory, Int>()

        inputs.forEach { input ->
            if (input.nameKey.isEmpty()) return@forEach
            // A repeated name key counts only once. The first occurrence claims the name even if
            // it is then dropped for an unmapped category or no eligible identifier.
            if (!seenNames.add(input.nameKey)) return@forEach

            val category = CharacterPlaceCategoryMapper.category(input.providerType) ?: return@forEach
            val hasTimelineEligible = input.boundLocalIdentifiers
                .any(isTimelineEligible)
            if (!hasTimelineEligible) return@forEach

            counts[category] = (counts[category] ?: 0) + 1
        }

        return counts
            .filterValues { it >= MIN_PLACES_PER_CATEGORY }
            .map { (category, placeCount) -> CharacterPlaceCategoryStat(category = category, placeCount = placeCount) }
            .sortedWith(compareByDescending<CharacterPlaceCategoryStat> { it.placeCount }.thenBy { it.category.rawValue })
            .take(MAX_CATEGORY_COUNT)
    }

    fun normalizedNameKey(displayName: String): String =
        displayName.trim().lowercase()
}
