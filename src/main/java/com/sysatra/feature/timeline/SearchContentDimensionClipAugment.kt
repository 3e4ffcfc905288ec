/*
 * Decides whether a search qualifies for CLIP augmentation (exactly one content dimension id and
 * one active dimension) and turns that dimension's aliases into de-duplicated CLIP query strings;
 * ID merging delegates to the venue/place merge.
 */
package com.sysatra.feature.timeline

/** CLIP augmentation for searches whose only active dimension is a single content dimension. */
object SearchContentDimensionClipAugment {

    fun shouldAugment(predicate: SearchPredicate): Boolean {
        // A null or empty id list rejects the search before the count checks.
        val ids = predicate.contentDimensionIds?.takeIf { it.isNotEmpty() } ?: return false
        if (ids.size != 1) return false
        return predicate.activeDimensionCount == 1
    }

    fun clipQueries(forDimensionIds: List<String>): List<String> =
        buildList {
            // Queries repeated across aliases or dimensions are added once, in first-seen order.
            val seen = LinkedHashSet<String>()
            for (id in forDimensionIds) {
                // Ids with no matching known dimension are skipped silently.
                val dim = PhotoContentSearchDimensions.all.firstOrNull { it.id == id } ?: continue
                dim.aliases.forEach { alias ->
                    clipQueryCandidates(alias).forEach { q -> if (seen.add(q)) add(q) }
                }
            }
        }

    fun mergeDimensionThenClip(dimensionIds: List<Long>, clipIds: List<Long>): List<Long> =
        SearchVenuePlaceClipAugment.mergePlaceThenClip(dimensionIds, clipIds)

    private fun clipQueryCandidates(alias: String): List<String> {
        if (ClipSemanticSearch.looksLikeEnglishOpenQuery(alias)) {
            return listOf(alias)
        }
        if (ClipSemanticSearch.looksLikeChineseOpenQuery(alias)) {
            return listOf(alias)
        }
        // Other aliases go through translation; a null or non-English result drops the alias
        // entirely.
        val en = ContentQueryTranslator.translateToEnglish(alias)
        return if (en != null && ClipSemanticSearch.looksLikeEnglishOpenQuery(en)) listOf(en) else emptyList()
    }
}
