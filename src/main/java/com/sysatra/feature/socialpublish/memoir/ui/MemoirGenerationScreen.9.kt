package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R

// Result list shown once a memoir has been generated: a card with the saved title
// and a card with the open actions.
@Composable
private fun MemoirGenerationResultList(
    preview: MemoirSavedPreview,
    onOpenPreview: () -> Unit,
    onOpenLibrary: () -> Unit,
) {
    // The 16.dp spacing applies only between the two cards. Gaps inside each card are set
    // separately.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MemoirGroupedListCard {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = stringResource(R.string.memoir_generation_result_headline),
                    color = SysaTraColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A blank or whitespace-only title renders nothing, so the headline sits directly
                // above the divider and spacedBy leaves one 10.dp gap instead of two.
                if (preview.title.isNotBlank()) {
                    Text(
                        text = preview.title,
                        color = SysaTraColors.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 30.sp,
                    )
                }
                androidx.compose.material3.HorizontalDivider(
                    thickness = 0.5.dp,
                    color = SysaTraColors.border.copy(alpha = 0.7f),
                )
                // The saved hint always shows, even when the title is blank.
                Text(
                    text = stringResource(R.string.memoir_generation_result_saved_hint),
                    color = SysaTraColors.textTertiary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        MemoirGroupedListCard {
            // Primary color and SemiBold weight set the preview row apart as the main action. The
            // library row below keeps the row's default styling.
            MemoirGroupedListRow(
                label = stringResource(R.string.memoir_generation_result_open_preview),
                valueColor = SysaTraColors.primary,
                valueWeight = FontWeight.SemiBold,
                onClick = onOpenPreview,
            )
            // Uses the same thickness and 0.7 alpha as the divider in the title card, so both
            // cards are split the same way.
            androidx.compose.material3.HorizontalDivider(
                thickness = 0.5.dp,
                color = SysaTraColors.border.copy(alpha = 0.7f),
            )
            MemoirGroupedListRow(
                label = stringResource(R.string.memoir_library_title),
                onClick = onOpenLibrary,
            )
        }
    }
}
