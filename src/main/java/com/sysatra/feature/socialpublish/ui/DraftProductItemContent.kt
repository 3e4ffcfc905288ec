/*
 * Renders one product chip in a lazy list, looking the product up by index in the list it was
 * built with. Selected and hero state come from comparing the product's name with the
 * selected-name set and the hero name, so products are told apart only by name and two products
 * sharing a name highlight together. Both taps only report the name through the callbacks; the
 * caller owns the state and must rebuild this with new values for the chip to change.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ProductItem

// One product chip: tapping the name toggles selection, tapping the star of a selected product toggles the hero.
internal class DraftProductItemContent(
    private val items: List<ProductItem>,
    private val selectedProductNames: Set<String>,
    private val heroProductName: String,
    private val onToggleProduct: (String) -> Unit,
    private val onToggleHero: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list access throws
        // IndexOutOfBoundsException.
        val product = items[index]
        val selected = product.name in selectedProductNames
        val hero = heroProductName == product.name
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (selected) SysaTraColors.primary.copy(alpha = 0.10f) else SysaTraColors.surface,
                )
                .border(1.dp, when {
                    // Hero is tested before selected, so a hero product gets the warning border
                    // even when its name is not in the selected set.
                    hero -> SysaTraColors.warning
                    selected -> SysaTraColors.primary.copy(alpha = 0.30f)
                    else -> Color.Transparent
                }, RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank name only changes what is shown; both callbacks still receive the raw blank
            // name.
            val label = product.name.ifBlank { stringResource(SocialDraftPreviewCopy.productUnnamedRes()) }
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                ),
                color = if (selected) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
                modifier = Modifier
                    .clickable { onToggleProduct(product.name) }
                    .padding(start = 10.dp, top = 6.dp, end = if (selected) 4.dp else 10.dp, bottom = 6.dp),
            )
            // The star, and with it the hero toggle, exists only for selected chips, which is why
            // the text's end padding shrinks to 4dp then; a hero that is not selected keeps its
            // warning border but has no star to tap.
            if (selected) {
                Icon(
                    imageVector = if (hero) Icons.Filled.Star else Icons.Outlined.Star,
                    contentDescription = null,
                    tint = if (hero) SysaTraColors.warning else SysaTraColors.textSecondary,
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { onToggleHero(product.name) }
                        .padding(end = 8.dp),
                )
            }
        }
    }
}
