/*
 * Shows a full-height modal bottom sheet that offers two entry options, scanning with the camera
 * or importing from the library, plus a cancel button. ScanEntrySheet lays out a title and
 * subtitle, then one filled and one outlined option button, each filled with an EntryOptionLabel.
 * Each label's selected flag is set to match its button's fill so the text contrasts with the
 * background. The sheet keeps no state of its own: each click only invokes the caller's lambda, so
 * hiding the sheet is left to the caller.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * The opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are
 * experimental Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanEntrySheet(
    onScanWithCamera: () -> Unit,
    onImportFromLibrary: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit = onCancel,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(DigitizationStrings.entryTitleRes()),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(DigitizationStrings.entrySubtitleRes()),
                    color = SysaTraColors.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // spacedBy also applies before and after this Spacer, so the header sits this Spacer's
            // height plus 24 dp above the first option.
            Spacer(modifier = Modifier.height(EntrySheetLayout.titleToOptionsGap))

            EntryPrimaryOptionButton(
                onClick = onScanWithCamera,
                content = {
                    EntryOptionLabel(
                        title = stringResource(DigitizationStrings.entryScanTitleRes()),
                        subtitle = stringResource(DigitizationStrings.entryScanSubtitleRes()),
                        selected = true,
                    )
                },
            )

            EntrySecondaryOptionButton(
                onClick = onImportFromLibrary,
                content = {
                    EntryOptionLabel(
                        title = stringResource(DigitizationStrings.entryImportTitleRes()),
                        subtitle = stringResource(DigitizationStrings.entryImportSubtitleRes()),
                        selected = false,
                    )
                },
            )

            // Cancel has a fixed height, muted text and a neutral border colour, while the option
            // buttons size themselves from their content padding.
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(EntrySheetLayout.cancelButtonHeight),
                shape = RoundedCornerShape(SysaTraRadius.md.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = SysaTraColors.textSecondary,
                ),
                border = BorderStroke(
                    EntrySheetLayout.outlinedBorderWidth,
                    SysaTraColors.border,
                ),
            ) {
                Text(
                    text = ScanEntryCancel,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
private fun EntryPrimaryOptionButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // This filled variant sets contentColor to surface, but EntryOptionLabel overrides the colour
    // of every Text it draws.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = SysaTraColors.primary,
            contentColor = SysaTraColors.surface,
        ),
        contentPadding = EntrySheetLayout.optionContentPadding,
    ) {
        content()
    }
}

@Composable
private fun EntrySecondaryOptionButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // This outlined variant draws its border in primary, using the same width constant as the
    // cancel button's border.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = SysaTraColors.primary,
        ),
        border = BorderStroke(
            EntrySheetLayout.outlinedBorderWidth,
            SysaTraColors.primary,
        ),
        contentPadding = EntrySheetLayout.optionContentPadding,
    ) {
        content()
    }
}

/**
 * selected only switches the text colours and the title weight. It keeps no selection state, and
 * clicks are handled by the enclosing button.
 */
@Composable
private fun EntryOptionLabel(
    title: String,
    subtitle: String,
    selected: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(EntrySheetLayout.optionLabelSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = if (selected) SysaTraColors.surface else SysaTraColors.primary,
            fontSize = EntrySheetLayout.optionTitleSize.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
        Text(
            text = subtitle,
            color = if (selected) {
                // On the filled button, the subtitle is drawn in the surface colour at 0.92 alpha,
                // which sets it slightly below the full-opacity title.
                SysaTraColors.surface.copy(alpha = 0.92f)
            } else {
                // On the outlined button, the subtitle uses the secondary text colour at 0.88
                // alpha.
                SysaTraColors.textSecondary.copy(alpha = 0.88f)
            },
            fontSize = EntrySheetLayout.optionSubtitleSize.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * This is the cancel button's label. Unlike the other labels on the sheet, it is a literal string
 * and is not looked up through stringResource.
 */
private const val ScanEntryCancel = "取消"
