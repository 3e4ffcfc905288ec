/*
 * Turns a per-category content-type function into an index-based one; an index outside the
 * captured items list throws from the list lookup.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCategory

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class CategoryChipRowContentType(
    private val contentType: (StylePersonaTemplateCategory) -> Any?,
    private val items: List<StylePersonaTemplateCategory>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
