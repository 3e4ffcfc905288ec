package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.QuestionnaireSample

@Composable
private fun SampleColumn(
    sample: QuestionnaireSample,
    onRate: (String, Int) -> Unit,
    onSampleAction: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = sample.text,
            color = SysaTraColors.textPrimary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
        // The edited label appears only for samples marked as edited.
        if (sample.isEdited) {
            Text(
                text = stringResource(QuestionnaireCopy.sampleEditedRes()),
                color = SysaTraColors.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Star rating
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each star reports its 1-based position, so taps send ratings 1 to 5 and never 0.
            repeat(5) { index ->
                val filled = index + 1 <= (sample.rating ?: 0)
                // The clickable modifier comes before padding, so the 4dp gap after each star also
                // accepts taps.
                Text(
                    text = if (filled) "★" else "☆",
                    color = if (filled) SysaTraColors.warning else SysaTraColors.textTertiary,
                    fontSize = 20.sp,
                    modifier =
                        Modifier
                            .clickable { onRate(sample.id, index + 1) }
                            .padding(end = 4.dp),
                )
            }
            // The weighted spacer pushes the Select button to the row's right edge.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { onSampleAction(sample.id) }) { Text("Select") }
        }
    }
}

@Composable
private fun RegenRow(state: QuestionnaireUiState) {
    val copy = QuestionnaireCopy
    // The remaining-count text is built from Resources, not a resource id, so it needs the
    // context.
    val context = LocalContext.current
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(QuestionnaireCopy.sampleRegenRes()),
            color = SysaTraColors.primary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = copy.sampleRegenRemaining(
                context.resources,
                state.remainingRegenerations,
            ),
            color = SysaTraColors.textTertiary,
            fontSize = 13.sp,
        )
    }
}
