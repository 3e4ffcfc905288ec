/*
 * Draws one pill-shaped chip in a lazy row for single selection. The instance itself is the item
 * content lambda: the lazy list calls it with an index, and it reads the item from its captured
 * list. A chip is highlighted when its item equals the `selected` value. A click only passes the
 * item to `onSelected`, so the highlight moves only when the caller recomposes with a new
 * `selected`.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

/** 칩 행의 항목 하나를 그린다. [selected] 와 같은 항목은 강조 색과 테두리로 표시된다. */
private class SocialCaptionChipRowItem<E>(
    private val items: List<E>,
    private val selected: E?,
    private val label: @Composable (E) -> String,
    private val dirty: Int,
    private val onSelected: (E) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be valid for this `items` list. If the lazy list's item count comes from
        // a different or longer list, this lookup throws IndexOutOfBoundsException.
        val option = items[index]
        // The comparison uses `equals`, so if several items are equal, all of them are highlighted
        // at once. When `selected` is null, no non-null item matches and every chip is drawn
        // unselected.
        val isSelected = option == selected
        // The clip comes before the background so the fill follows the pill shape;
        // `RoundedCornerShape(50)` is a percentage and rounds the ends fully. The border is the
        // same width in both states, and only its colour changes: it is transparent when the chip
        // is unselected. `clickable` comes before `padding`, so the padded area also receives
        // taps.
        Text(
            text = label(option),
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(
                    if (isSelected) SysaTraColors.primarySubtle else SysaTraColors.border.copy(alpha = 0.25f),
                )
                .border(
                    width = SocialCaptionGenerationLayout.DEFAULT_BORDER_WIDTH_DP.dp,
                    color = if (isSelected) SysaTraColors.primary else Color.Transparent,
                    shape = RoundedCornerShape(50),
                )
                .clickable { onSelected(option) }
                .padding(
                    horizontal = SocialCaptionGenerationLayout.CHIP_HORIZONTAL_PADDING_DP.dp,
                    vertical = SocialCaptionGenerationLayout.CHIP_VERTICAL_PADDING_DP.dp,
                ),
            style = MaterialTheme.typography.bodySmall,
            color = if (isSelected) SysaTraColors.primary else SysaTraColors.textSecondary,
        )
    }
}
