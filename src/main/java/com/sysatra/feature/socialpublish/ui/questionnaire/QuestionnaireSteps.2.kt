package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.feature.socialpublish.domain.PersonaLengthPreference
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype

// Style step of the questionnaire: caption archetype options and persona length chips.
@Composable
internal fun QuestionnaireStyleStep(
  selections: QuestionnaireSelections,
  onArchetype: (SocialCaptionArchetype) -> Unit,
  onLength: (PersonaLengthPreference) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.q3TitleRes()))
      // Rows follow the declaration order of SocialCaptionArchetype.entries, so a new constant
      // adds a row and needs a label in PublishContextCopy and an example in QuestionnaireCopy.
      SocialCaptionArchetype.entries.forEach { ar ->
        @StringRes val label: Int = PublishContextCopy.archetypeRes(ar)
        @StringRes val example: Int = QuestionnaireCopy.archetypeExampleRes(ar)
        // No selection is held here; a row shows as selected only after the caller passes back
        // updated selections.
        OptionRow(
          selected = selections.captionArchetype == ar,
          title = stringResource(label),
          subtitle = stringResource(example),
          onClick = { onArchetype(ar) },
        )
      }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.q4TitleRes()))
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Weight 1f on every chip splits the width equally; with three preferences each gets a
        // third of the row, less the two 8dp gaps.
        PersonaLengthPreference.entries.forEach { pref ->
          val title = stringResource(QuestionnaireCopy.lengthLabelRes(pref))
          val hint = stringResource(QuestionnaireCopy.lengthHintRes(pref))
          QuestionnaireSelectableChip(
            title = title,
            selected = selections.preferredLength == pref,
            onClick = { onLength(pref) },
            modifier = Modifier.weight(1f),
            subtitle = hint,
          )
        }
      }
    }
  }
}
