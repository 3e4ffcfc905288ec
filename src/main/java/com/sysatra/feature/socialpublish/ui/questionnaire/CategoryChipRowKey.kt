/*
 * Turns a per-category key function into an index-based one through the captured list; unlike the
 * content type, this key is never null.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCategory

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class CategoryChipRowKey(
    private val key: (StylePersonaTemplateCategory) -> Any,
    private val items: List<StylePersonaTemplateCategory>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
