/*
 * Shows a warning-tinted banner that suggests a style change for one of two PersonaSceneNudge
 * cases and offers accept and dismiss buttons. The nudge only picks the text: the title and the
 * accept label each come from their own `when` on the nudge, while the dismiss label is shared.
 * Both callbacks are passed straight to the buttons, so the caller decides what accepting or
 * dismissing does.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.socialpublish.domain.PersonaSceneNudge
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCopy

@Composable
fun PersonaSceneNudgeBanner(nudge: PersonaSceneNudge, onAccept: () -> Unit, onDismiss: () -> Unit) {
    // Read here because the marketing title builder takes Resources and formats the text itself,
    // unlike the other strings, which are looked up by id.
    val resources = LocalContext.current.resources
    // Clip comes before background so the 12% warning fill follows the rounded corners; padding
    // comes after border so the content sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SysaTraColors.warning.copy(alpha = 0.12f))
            .border(0.5.dp, SysaTraColors.warning.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both `when` blocks are expressions without `else`, so adding a nudge case will not
        // compile until each one gets a branch.
        Text(
            text = when (nudge) {
                is PersonaSceneNudge.MarketingPersonaOnPortrait ->
                    StylePersonaSettingsCopy.nudgeMarketingTitle(
                        resources,
                        StylePersonaTemplateCopy.title(nudge.currentTemplateId),
                        StylePersonaTemplateCopy.title(nudge.suggestedTemplateId),
                    )
                is PersonaSceneNudge.LongFormOnSelfie ->
                    stringResource(StylePersonaSettingsCopy.nudgeSelfieTitleRes())
            },
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textPrimary,
        )
        // Each button has weight 1f, so the two split the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Accept is the primary action and calls onAccept unchanged.
            SysaTraPrimaryButton(
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                heightDp = 34,
                fillMaxWidth = false,
            ) {
                Text(
                    text = when (nudge) {
                        is PersonaSceneNudge.MarketingPersonaOnPortrait ->
                            stringResource(StylePersonaSettingsCopy.nudgeMarketingActionRes())
                        is PersonaSceneNudge.LongFormOnSelfie ->
                            stringResource(StylePersonaSettingsCopy.nudgeSelfieActionRes())
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
            SysaTraSecondaryOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                heightDp = 34,
                fillMaxWidth = false,
            ) {
                // The dismiss label is the same for both nudge cases.
                Text(stringResource(StylePersonaSettingsCopy.nudgeDismissRes()))
            }
        }
    }
}
