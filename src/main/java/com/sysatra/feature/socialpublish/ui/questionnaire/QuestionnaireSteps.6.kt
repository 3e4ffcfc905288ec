package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.sysatra.feature.socialpublish.ui.PersonaEmojiNameRow

@Composable
internal fun QuestionnaireNamingStep(
    emoji: String,
    displayName: String,
    onEmoji: (String) -> Unit,
    onName: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.namingTitleRes()))
        PersonaEmojiNameRow(
            emoji = emoji,
            displayName = displayName,
            onEmojiChange = onEmoji,
            onDisplayNameChange = onName,
            namePlaceholder = stringResource(QuestionnaireCopy.namingPlaceholderRes()),
            emojiPlaceholder = stringResource(QuestionnaireCopy.namingEmojiPlaceholderRes()),
        )
    }
}

@Composable
private fun BlindSection(
    title: String,
    question: BlindPickQuestion,
    sectionLabel: String,
    pickHint: String,
    picked: Boolean,
    onPick: (String) -> Unit,
    onRepick: () -> Unit,
    onReset: () -> Unit,
) {
    // Re-randomise only when the prompt changes, not on every recomposition.
    val options = remember(question.prompt) {
        // Each slot's text is picked once and kept with its mappingKey, so shuffling reorders the
        // cards without separating any text from its key. The list is keyed on the prompt alone,
        // so new slots under an unchanged prompt still show the old options.
        question.slots
            .map { slot -> SentencePickOption(slot.mappingKey, slot.pick()) }
            .let { list -> if (question.shuffleOptions) list.shuffled() else list }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        QuestionnaireSectionTitle(title)
        // Arguments are passed by position. sectionLabel and pickHint are both strings, and
        // onRepick and onReset are both () -> Unit, so reordering the parameters of
        // SentencePickCardColumn would swap them without a compile error.
        SentencePickCardColumn(
            options,
            sectionLabel,
            onPick,
            onRepick,
            pickHint,
            picked,
            onReset,
        )
    }
}

@Composable
private fun QuestionnaireSectionTitle(text: String) {
    Text(
        text = text,
        color = SysaTraColors.textPrimary,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun OptionRow(
    selected: Boolean,
    label: String,
    caption: String?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = shape,
        color = SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Selection is shown only by text colour and weight. The row background stays the same
            // either way.
            Text(
                text = label,
                color = if (selected) SysaTraColors.aether else SysaTraColors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
            // A null caption adds no second line, so the 4.dp gap is not used.
            if (caption != null) {
                Text(
                    text = caption,
                    color = SysaTraColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }

        }
    }
}
