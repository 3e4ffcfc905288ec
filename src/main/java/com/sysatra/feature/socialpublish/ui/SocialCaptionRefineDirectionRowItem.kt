/*
 * Draws one chip in a lazy row of caption refine directions, where more than one direction can be
 * chosen. The instance is the item content lambda: it reads the direction by index from `items`. A
 * chip is highlighted when that direction appears in `directions`. A tap passes the direction to
 * `onToggle` and changes nothing here, so the caller must recompose with an updated `directions`
 * list for the highlight to change.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.SocialCaptionRefineDirection

/** 다듬기 방향 칩 하나를 그린다. [directions] 에 포함된 방향은 강조 표시되고, 누르면 [onToggle] 된다. */
private class SocialCaptionRefineDirectionRowItem(
    private val items: List<SocialCaptionRefineDirection>,
    private val directions: List<SocialCaptionRefineDirection>,
    private val enabled: Boolean,
    private val onToggle: (SocialCaptionRefineDirection) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be in range for `items`. The lazy list's item count has to come from this
        // same list, otherwise this lookup throws.
        val option = items[index]
        // `in` calls `contains` on the list, which compares with `equals` and scans the list. If
        // `directions` is empty, every chip is drawn unselected.
        val selected = option in directions
        // The label comes from the direction's `displayLabelRes`, resolved in the current
        // configuration. When `enabled` is false, `clickable` ignores taps but the colours stay
        // the same, so selected chips still look highlighted. `clickable` sits before `padding`,
        // so the padded area is also tappable.
        Text(
            text = stringResource(option.displayLabelRes),
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(
                    if (selected) SysaTraColors.primarySubtle else SysaTraColors.border.copy(alpha = 0.25f),
                )
                .border(
                    width = SocialCaptionGenerationLayout.DEFAULT_BORDER_WIDTH_DP.dp,
                    color = if (selected) SysaTraColors.primary else Color.Transparent,
                    shape = RoundedCornerShape(50),
                )
                .clickable(enabled = enabled) { onToggle(option) }
                .padding(
                    horizontal = SocialCaptionGenerationLayout.CHIP_HORIZONTAL_PADDING_DP.dp,
                    vertical = SocialCaptionGenerationLayout.CHIP_VERTICAL_PADDING_DP.dp,
                ),
            style = MaterialTheme.typography.bodySmall,
            color = if (selected) SysaTraColors.primary else SysaTraColors.textSecondary,
        )
    }
}
