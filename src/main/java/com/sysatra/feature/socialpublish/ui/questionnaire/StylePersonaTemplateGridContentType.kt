/*
 * Turns a per-template content-type function into an index-based one; an index outside the
 * captured items list throws from the list lookup.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class StylePersonaTemplateGridContentType(
    private val contentType: (StylePersonaTemplate) -> Any?,
    private val items: List<StylePersonaTemplate>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
