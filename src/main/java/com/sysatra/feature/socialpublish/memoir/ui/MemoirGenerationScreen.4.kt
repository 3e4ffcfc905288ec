package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec

private val ReplenishIconSize = 14.dp

// Photo grid followed by the photo/chapter captions, the replenish action and the photo cap chips.
@Composable
private fun MemoirGenerationFormContent(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    PhotoGrid(state, model)
    Row(verticalAlignment = Alignment.Top) {
        // The weight lets the captions fill the leftover width, which keeps the replenish action
        // at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.captionSpacing),
        ) {
            Text(
                text = stringResource(
                    R.string.memoir_generation_photo_count,
                    state.selectedRefs.size,
                    state.photoCap,
                ),
                color = SysaTraColors.textSecondary,
                fontSize = MemoirGenerationLayout.captionFontSize,
            )
            // The chapter caption is left out when the count is zero or below.
            if (state.chapterCount > 0) {
                Text(
                    text = stringResource(R.string.memoir_generation_chapter_count, state.chapterCount),
                    color = SysaTraColors.textSecondary,
                    fontSize = MemoirGenerationLayout.captionFontSize,
                )
            }
        }
        if (state.canReplenish) {
            // A bound method reference makes a new object on every evaluation. Remembering it per
            // model gives clickable the same onClick across recompositions.
            val onReplenish = remember(model) { model::onReplenish }
            Row(
                modifier = Modifier
                    .clickable(onClick = onReplenish)
                    .padding(start = 8.dp, top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative because the clickable row's text already names the
                // action.
                Icon(
                    imageVector = Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(ReplenishIconSize),
                    tint = SysaTraColors.primary,
                )
                Text(
                    text = stringResource(R.string.memoir_generation_replenish),
                    modifier = Modifier.padding(start = 4.dp),
                    color = SysaTraColors.primary,
                    fontSize = MemoirGenerationLayout.captionFontSize,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.chipSpacing)) {
        // Each chip's lambda captures its own tier, so the remember is keyed on tier as well as
        // model. A changed tier list then never reuses a stale closure. A chip shows as selected
        // only when photoCap equals that tier exactly, so a cap outside PHOTO_TIER_CAPS leaves
        // every chip unselected.
        MemoirGenerationSpec.PHOTO_TIER_CAPS.forEach { tier ->
            MemoirCapsuleChip(
                label = stringResource(R.string.memoir_generation_photo_tier, tier),
                selected = state.photoCap == tier,
                onClick = remember(model, tier) { { model.selectPhotoCap(tier) } },
            )
        }
    }
}
