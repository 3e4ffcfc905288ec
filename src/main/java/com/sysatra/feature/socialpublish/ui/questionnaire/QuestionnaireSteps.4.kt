package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.BlindPickQuestion
import com.sysatra.feature.socialpublish.domain.EmojiDensity
import com.sysatra.feature.socialpublish.domain.EndingStyle
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.StylePersonaQuestionnaireBank

/**
 * Stateless step showing the ending pick, the taboo checklist and the emoji pick in that order;
 * every change goes out through the callbacks.
 */
@Composable
internal fun QuestionnaireVoiceBStep(
    selections: QuestionnaireSelections,
    customAnswers: Map<QuestionnaireEscapeTarget, String>,
    isCustomActive: (QuestionnaireEscapeTarget) -> Boolean,
    onEnding: (EndingStyle) -> Unit,
    onEmoji: (EmojiDensity) -> Unit,
    onToggleTaboo: (PublishTaboo) -> Unit,
    onEscape: (QuestionnaireEscapeTarget) -> Unit,
    onSelectCustom: (QuestionnaireEscapeTarget) -> Unit,
    onSelectPreset: (QuestionnaireEscapeTarget) -> Unit,
) {
    val bank = StylePersonaQuestionnaireBank
    // Set copy so each row's membership check is a lookup and duplicate taboos collapse to one
    // checked row.
    val taboos = selections.taboos.toSet()
    Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
        // customAnswers has no ENDING entry until one is written, so the preview is null then.
        BlindSection(
            title = stringResource(QuestionnaireCopy.q8TitleRes()),
            question = bank.endingStyleQuestion,
            selectedRaw = selections.endingStyle.rawValue,
            customAnswer = customAnswers[QuestionnaireEscapeTarget.ENDING],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.ENDING),
            onSelect = { raw ->
                onEnding(EndingStyle.fromRaw(raw))
                onSelectPreset(QuestionnaireEscapeTarget.ENDING)
            },
            onOpenEscape = { onEscape(QuestionnaireEscapeTarget.ENDING) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.ENDING) },
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.q9TitleRes()))
            // Rows come from this fixed list, not from the selections; a selected taboo missing
            // from the list gets no row.
            QuestionnaireCopy.questionnaireTaboos().forEach { taboo ->
                val isSelected = taboo in taboos
                // The whole row toggles the taboo, so a tap anywhere on it counts.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = SysaTraColors.surface,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onToggleTaboo(taboo) },
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(QuestionnaireCopy.tabooResId(taboo)))
                        // Null callback makes the checkbox display-only; the row's clickable is
                        // the single toggle, so one tap cannot toggle twice.
                        Checkbox(checked = isSelected, onCheckedChange = null)
                    }
                }
            }
        }
        BlindSection(
            title = stringResource(QuestionnaireCopy.q10TitleRes()),
            question = bank.emojiDensityQuestion,
            selectedRaw = selections.emojiDensity.rawValue,
            customAnswer = customAnswers[QuestionnaireEscapeTarget.EMOJI],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.EMOJI),
            onSelect = { raw ->
                onEmoji(EmojiDensity.fromRaw(raw))
                onSelectPreset(QuestionnaireEscapeTarget.EMOJI)
            },
            onOpenEscape = { onEscape(QuestionnaireEscapeTarget.EMOJI) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.EMOJI) },
        )
    }
}

/**
 * Thin wrapper that maps the step's parameter names onto BlindOptionPicker and always fills the
 * width.
 */
@Composable
private fun BlindSection(
    title: String,
    question: BlindPickQuestion,
    selectedRaw: String,
    customAnswer: String?,
    isCustomActive: Boolean,
    onSelect: (String) -> Unit,
    onOpenEscape: () -> Unit,
    onSelectCustom: () -> Unit,
) {
    BlindOptionPicker(
        promptTitle = title,
        question = question,
        selectedRaw = selectedRaw,
        customAnswerPreview = customAnswer,
        onSelectOption = onSelect,
        onOpenEscape = onOpenEscape,
        onSelectCustom = onSelectCustom,
        isCustomActive = isCustomActive,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun QuestionnaireSectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}
