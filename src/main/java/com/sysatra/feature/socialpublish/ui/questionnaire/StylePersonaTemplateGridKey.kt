/*
 * Turns a per-template key function into an index-based one through the captured list; the key it
 * returns is never null.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class StylePersonaTemplateGridKey(
    private val key: (StylePersonaTemplate) -> Any,
    private val items: List<StylePersonaTemplate>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
