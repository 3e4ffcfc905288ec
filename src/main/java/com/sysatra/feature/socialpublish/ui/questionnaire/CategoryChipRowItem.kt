/*
 * Renders one selectable category chip for a lazy row. The item at the given index is compared
 * with the selected category, and that single comparison picks the background, icon tint and text
 * colour. Tapping the chip passes its category to onSelect. The chip holds no state of its own, so
 * its highlight changes only when a new selected value is supplied from outside.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCategory

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class CategoryChipRowItem(
    private val items: List<StylePersonaTemplateCategory>,
    private val selected: StylePersonaTemplateCategory,
    private val onSelect: (StylePersonaTemplateCategory) -> Unit,
) {
    /**
     * The index must lie in 0 until items.size, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Equality with selected decides every colour below; if no item equals selected, every
        // chip draws unselected.
        val isSelected = category == selected
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (isSelected) SysaTraColors.primary.copy(alpha = 0.12f) else SysaTraColors.border.copy(alpha = 0.2f))
                .clickable { onSelect(category) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = chipIcon(category),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (isSelected) SysaTraColors.primary else SysaTraColors.textSecondary,
            )
            Text(
                text = stringResource(QuestionnaireCopy.templateCategoryRes(category)),
                color = if (isSelected) SysaTraColors.primary else SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// Icon shown before each category's label.
private fun chipIcon(category: StylePersonaTemplateCategory): ImageVector =
    when (category) {
        // This when has no else branch, so a new category added without a matching branch here
        // stops the code compiling.
        StylePersonaTemplateCategory.PERSONAL -> Icons.Outlined.Person
        StylePersonaTemplateCategory.DISCOVERY -> Icons.Outlined.Explore
        StylePersonaTemplateCategory.BUSINESS -> Icons.Outlined.Storefront
    }
