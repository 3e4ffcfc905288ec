package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.EmojiDensity
import com.sysatra.feature.socialpublish.domain.FavoriteAuthorBank
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget

// Questionnaire screens: the taboo option row, the emoji density and escape callbacks,
// and the author step with its title, description and selectable author rows.
@Composable
private fun TabooOptionRow(
    selected: Boolean,
    taboo: PublishTaboo,
) = Row(
    modifier = Modifier.padding(14.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(
        text = if (selected) "☑" else "☐",
        color = if (selected) SysaTraColors.primary else SysaTraColors.textTertiary,
        fontSize = 18.sp,
    )
    Spacer(Modifier.width(12.dp))
    Text(
        text = stringResource(QuestionnaireCopy.tabooLabelRes(taboo)),
        color = SysaTraColors.textPrimary,
        fontSize = 15.sp,
    )
}

@Composable
private fun EmojiStep(
    turn: ChatTurn.SingleChoice,
    density: String,
    onDensity: (EmojiDensity) -> Unit,
    onEscape: (QuestionnaireEscapeTarget) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    ChatBubble(text = stringResource(turn.promptRes), fromUser = false)
    // An empty density string means nothing has been chosen yet, so no option is highlighted.
    // Choosing an option stores it and then leaves the step through the same EMOJI escape the
    // button uses, so one tap both answers and moves on.
    ChoiceGroup(
        single = turn,
        selectedSingle = density.ifEmpty { null },
        onSingle = {
            onDensity(EmojiDensity.fromRaw(it))
            onEscape(QuestionnaireEscapeTarget.EMOJI)
        },
    )
    // Leaves the step without calling onDensity, so the stored density stays as it was.
    QuestionnaireEscapeButton(
        label = QuestionnaireCopy.emojiEscape,
        onClick = { onEscape(QuestionnaireEscapeTarget.EMOJI) },
    )
}

@Composable
fun QuestionnaireAuthorStep(
    selectedId: String?,
    onSelect: (String?) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.authorTitleRes()))
    Text(
        text = stringResource(QuestionnaireCopy.authorDescRes()),
        color = SysaTraColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    // With a null selectedId no row is highlighted, and tapping any row selects it. Rows are
    // matched by id equality, so authors sharing an id would highlight together.
    FavoriteAuthorBank.authors.forEach { author ->
        AuthorRow(
            author = author,
            selected = selectedId == author.id,
            // Tapping the selected author again clears the selection.
            onClick = { onSelect(author.id.takeIf { selectedId != it }) },
        )
    }
}
