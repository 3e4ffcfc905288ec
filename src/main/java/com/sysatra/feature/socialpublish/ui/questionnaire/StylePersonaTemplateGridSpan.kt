/*
 * Adapts a span function that takes a template into an index-based form. The grid's span scope is
 * passed through unchanged, and the template at that index is read from the captured list, so an
 * out-of-range index throws.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class StylePersonaTemplateGridSpan(
    private val span: (LazyGridItemSpanScope, StylePersonaTemplate) -> GridItemSpan,
    private val items: List<StylePersonaTemplate>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
