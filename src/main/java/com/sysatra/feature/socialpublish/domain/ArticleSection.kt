/*
 * Models an article section as an immutable serializable tree whose nodes carry refs, annotation
 * text, free-form fields and nested child sections.
 */
package com.sysatra.feature.socialpublish.domain

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ArticleSection(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val refs: List<String> = emptyList(),
    val annotation: String = "",
    val annotationSource: AnnotationSource = AnnotationSource.TEMPLATE_DEFAULT,
    val children: List<ArticleSection> = emptyList(),
    val fields: Map<String, String> = emptyMap(),
    val isLocked: Boolean = false
) {
    /**
     * Depth-first and pre-order, this node's refs come first, then each child's refs in child
     * order, with duplicates kept.
     */
    fun allRefs(): List<String> =
        refs + children.flatMap { it.allRefs() }
}
