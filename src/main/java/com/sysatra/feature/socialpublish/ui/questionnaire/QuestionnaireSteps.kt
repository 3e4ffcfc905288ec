package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishAudience
import com.sysatra.feature.socialpublish.domain.PublishContentFocus
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections

// Position step: reassurance text, the content-focus chips, the audience options
// and a skip action.
@Composable
fun QuestionnairePositionStep(
    selections: QuestionnaireSelections,
    onFocus: (PublishContentFocus) -> Unit,
    onAudience: (PublishAudience) -> Unit,
    onSkip: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
        Text(
            stringResource(QuestionnaireCopy.reassuranceRes()),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            QuestionnaireSectionTitle(title = stringResource(QuestionnaireCopy.q1TitleRes()))
            // chunked(2) lays the focus chips out two per row in enum declaration order; an odd
            // entry count leaves one chip in the last row (for example, 5 entries give rows of 2,
            // 2 and 1).
            PublishContentFocus.entries.chunked(2).forEach { rowFocuses ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip takes weight 1f, so the two chips in a row split its width equally
                    // whatever their label lengths.
                    rowFocuses.forEach { focus ->
                        QuestionnaireSelectableChip(
                            label = stringResource(PublishContextCopy.focusRes(focus)),
                            selected = selections.contentFocus == focus,
                            onClick = { onFocus(focus) },
                            modifier = Modifier.weight(1f),
                            emoji = focusEmoji(focus),
                        )
                    }
                    // Keeps a lone chip in the last row at half width.
                    if (rowFocuses.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            QuestionnaireSectionTitle(title = stringResource(QuestionnaireCopy.q2TitleRes()))
            // Audiences render in declaration order; the one equal to selections.audience is
            // highlighted, and if none matches, none is.
            PublishAudience.entries.forEach { audience ->
                OptionRow(
                    selected = selections.audience == audience,
                    title = stringResource(PublishContextCopy.audienceRes(audience)),
                    example = stringResource(QuestionnaireCopy.audienceExampleRes(audience)),
                    onClick = { onAudience(audience) },
                )
            }
        }

        // clickable comes before padding, so the 8dp vertical padding is part of the tap area, and
        // the icon and text form one target.
        Row(
            modifier = Modifier
                .clickable(onClick = onSkip)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon has no content description because the hint text beside it already names
            // the skip action.
            Icon(
                imageVector = Icons.Outlined.Bolt,
                contentDescription = null,
                tint = SysaTraColors.textSecondary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(QuestionnaireCopy.skipHintRes()),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
