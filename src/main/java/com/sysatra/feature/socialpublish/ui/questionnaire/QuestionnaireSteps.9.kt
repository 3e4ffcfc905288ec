package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ResolvedPersonaProfile

// Content blocks of the questionnaire preview: the avoided-topics note
// with the list of negative constraints, and the sample cost summary.

@Composable
private fun PreviewNegativeConstraints(profile: ResolvedPersonaProfile) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(QuestionnaireCopy.previewAvoidedRes()),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // One bullet line per negative constraint, in list order. An empty list leaves only the
        // heading visible, with no placeholder line.
        profile.questionnaireNegativeConstraints.forEach { tag ->
            Text(
                text = "· $tag",
                color = SysaTraColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Shows whether generating a sample costs a credit, and the rule that applies in that case.
 */
@Composable
private fun PreviewSampleCosts(state: QuestionnaireUiState) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Both texts branch on the same sampleCostsCredit flag, so the headline and the rule
        // beneath it always describe the same case, paid or free, and never mix.
        Text(
            text = stringResource(
                if (state.sampleCostsCredit) QuestionnaireCopy.sampleGeneratePaidRes()
                else QuestionnaireCopy.sampleGenerateFreeRes(),
            ),
            color = SysaTraColors.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(
                if (state.sampleCostsCredit) QuestionnaireCopy.samplePaidRuleRes()
                else QuestionnaireCopy.sampleFreeRuleRes(),
            ),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
