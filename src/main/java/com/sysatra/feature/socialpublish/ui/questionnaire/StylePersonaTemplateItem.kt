/*
 * Shows one style persona template as a card in a lazy grid, picking it from a fixed list by
 * index. The card's two buttons write the template into one of two mutable states held by the
 * caller, who decides elsewhere what a pending or previewed template leads to. TemplateGridCard
 * holds no state of its own and only forwards the clicks.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

internal class StylePersonaTemplateItem(
    private val items: List<StylePersonaTemplate>,
    private val pendingTemplate: MutableState<StylePersonaTemplate?>,
    private val previewTemplate: MutableState<StylePersonaTemplate?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val template = items[index]
        // Each lambda captures this card's template. Use sets pendingTemplate, preview sets
        // previewTemplate, and neither one clears the other state.
        TemplateGridCard(
            template,
            { pendingTemplate.value = template },
            { previewTemplate.value = template },
        )
    }
}

// One template in the picker grid: emoji and name, subtitle, and the use and preview actions.
@Composable
private fun TemplateGridCard(
    template: StylePersonaTemplate,
    onUse: () -> Unit,
    onPreview: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The title joins emoji and default name with one space, so an empty emoji leaves a
            // leading space.
            Text(
                text = "${template.emoji} ${template.defaultName}",
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = template.subtitle,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Preview is laid out before Use, the reverse of the parameter order, so swapping them
            // here changes the visible button order.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onPreview) { Text(stringResource(QuestionnaireCopy.templatePreviewRes())) }
                TextButton(onClick = onUse) { Text(stringResource(QuestionnaireCopy.templateUseRes())) }
            }
        }
    }
}
