/*
 * Holds one deserialized section of a grouping response, possibly nested, and converts the whole
 * tree into ArticleSection values.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class LongformGroupingSectionResponse(
    val id: String,
    val title: String,
    val refs: List<String> = emptyList(),
    val annotation: String = "",
    val children: List<LongformGroupingSectionResponse> = emptyList(),
    val fields: Map<String, String>? = null,
) {
    /**
     * Recurses through children, marks every section's annotation as VL_EXTRACTED and turns a null
     * fields map into an empty one.
     */
    fun toArticleSection(): ArticleSection = ArticleSection(
        id = id,
        title = title,
        refs = refs,
        annotation = annotation,
        annotationSource = AnnotationSource.VL_EXTRACTED,
        children = children.map { it.toArticleSection() },
        fields = fields ?: emptyMap(),
    )
}
