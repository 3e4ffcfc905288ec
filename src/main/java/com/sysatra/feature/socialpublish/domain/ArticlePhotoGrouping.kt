/*
 * Holds a photo article's section tree plus extraction metadata, and derives the photo refs the
 * sections cover and an ordering that puts grouped refs first.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class ArticlePhotoGrouping(
    val sections: List<ArticleSection>,
    val isStructureExtracted: Boolean,
    val extractionCreditCost: Int,
    val paidPhotoCap: Int = 0,
) {
    fun allGroupedRefs(): Set<String> =
        sections.flatMap { it.allRefs() }.toSet()

    fun reconstructOrderedRefs(existingOrderedRefs: List<String>): List<String> {
        val grouped = sections.flatMap { it.allRefs() }
        val groupedSet = grouped.toSet()
        // Grouped refs keep section order and duplicates; leftover existing refs follow in their
        // prior order, e.g. grouped [b,a] with existing [a,c,b] gives [b,a,c].
        return grouped + existingOrderedRefs.filterNot { it in groupedSet }
    }
}
