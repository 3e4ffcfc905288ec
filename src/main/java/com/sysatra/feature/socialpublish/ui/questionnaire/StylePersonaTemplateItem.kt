package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

internal class StylePersonaTemplateItem(
    private val items: List<StylePersonaTemplate>,
    private val pendingTemplate: MutableState<StylePersonaTemplate?>,
    private val previewTemplate: MutableState<StylePersonaTemplate?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be below items.size, or this lookup throws.
        val template = items[index]
        // The first callback stages the template as pending; the second only opens it for preview.
        TemplateGridCard(
            template,
            { pendingTemplate.value = template },
            { previewTemplate.value = template },
        )
    }
}
