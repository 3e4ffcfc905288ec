/*
 * Draws one persona option from items as a chip in a lazy list, called with the item index. The
 * chip compares the option id with selectedOptionId to pick highlight or muted colors. It turns
 * off its click handler for the selected option, so onPersonaChange fires only when the user picks
 * a different option. Options without a personaId show a localized default title instead of their
 * own label.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy

private class PersonaPickerItemContent(
    private val items: List<SocialDraftPersonaOption>,
    private val selectedOptionId: String?,
    private val onPersonaChange: (SocialDraftPersonaOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Ids are compared with ==. If several options share the selected id, every one of them is
        // highlighted and cannot be clicked.
        val selected = option.id == selectedOptionId
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(
                    if (selected) SysaTraColors.primary.copy(alpha = 0.12f)
                    else SysaTraColors.border.copy(alpha = 0.25f),
                )
                .clickable(enabled = !selected) { onPersonaChange(option) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = if (option.personaId == null) {
                    stringResource(PublishContextEditorCopy.defaultPersonaTitleRes())
                } else {
                    option.label
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (selected) SysaTraColors.primary else SysaTraColors.textSecondary,
            )
        }
    }
}
