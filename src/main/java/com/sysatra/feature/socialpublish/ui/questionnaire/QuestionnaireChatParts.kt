package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.BlindPickQuestion

/** One turn of the questionnaire's chat-style steps. */
sealed class ChatTurn {
    /** A prompt answered by picking one of [options]. */
    data class SingleChoice(
        val promptRes: Int,
        val options: List<ChoiceOption>,
    ) : ChatTurn()
}

/** An answer of a [ChatTurn.SingleChoice]: its raw value and its label. */
data class ChoiceOption(
    val raw: String,
    val labelRes: Int,
)

/** A chat bubble: the app's prompt on the left, the user's answer on the right. */
@Composable
fun ChatBubble(
    text: String,
    fromUser: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (fromUser) SysaTraColors.primary else SysaTraColors.surface,
        ) {
            Text(
                text = text,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (fromUser) SysaTraColors.surface else SysaTraColors.textPrimary,
                fontSize = 15.sp,
            )
        }
    }
}

/** The options of a single-choice turn as chips; [selectedSingle] is the chosen raw value. */
@Composable
fun ChoiceGroup(
    single: ChatTurn.SingleChoice,
    selectedSingle: String?,
    onSingle: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        single.options.forEach { option ->
            QuestionnaireSelectableChip(
                label = stringResource(option.labelRes),
                selected = option.raw == selectedSingle,
                onClick = { onSingle(option.raw) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The "none of these" action under a question, which opens its escape dialog. */
@Composable
fun QuestionnaireEscapeButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text = label, color = SysaTraColors.primary, fontSize = 14.sp)
    }
}

/**
 * A blind pick: each slot shows one of its sample snippets without naming its style; picking one
 * reports the slot's style. A custom answer, once written, is shown as an extra option.
 */
@Composable
fun BlindOptionPicker(
    promptTitle: String,
    question: BlindPickQuestion,
    selectedRaw: String,
    customAnswerPreview: String?,
    onSelectOption: (String) -> Unit,
    onOpenEscape: () -> Unit,
    onSelectCustom: () -> Unit,
    isCustomActive: Boolean,
    modifier: Modifier = Modifier,
) {
    // One snippet per slot, drawn once per question so it doesn't change on recomposition.
    val snippets = remember(question) { question.slots.map { it.styleRaw to it.pick() } }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = promptTitle,
            color = SysaTraColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        snippets.forEach { (styleRaw, snippet) ->
            QuestionnaireSelectableChip(
                label = snippet,
                selected = !isCustomActive && styleRaw == selectedRaw,
                onClick = { onSelectOption(styleRaw) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (!customAnswerPreview.isNullOrBlank()) {
            QuestionnaireSelectableChip(
                label = customAnswerPreview,
                selected = isCustomActive,
                onClick = onSelectCustom,
                modifier = Modifier.fillMaxWidth(),
                prefix = stringResource(QuestionnaireCopy.escapeCustomLabelRes()),
            )
        }
        QuestionnaireEscapeButton(
            label = stringResource(QuestionnaireCopy.escapeNotLikeRes()),
            onClick = onOpenEscape,
        )
    }
}
