/*
 * Renders the steps of a persona questionnaire as Compose UI. The steps cover content focus and
 * audience, caption archetype and length, two voice steps built from blind-pick sections plus a
 * taboo checklist, a favourite-author pick, naming, and a preview that generates, rates and
 * regenerates samples. The composables here keep no state of their own. Each reads the current
 * answers from QuestionnaireSelections or QuestionnaireUiState, highlights entries by equality
 * with those answers, and reports every tap through a callback. The caller must feed the updated
 * state back in before a new choice shows. Blind-pick sections exchange raw string ids with the
 * picker and convert them back to enums before reporting.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.BlindPickQuestion
import com.sysatra.feature.socialpublish.domain.EmojiDensity
import com.sysatra.feature.socialpublish.domain.EndingStyle
import com.sysatra.feature.socialpublish.domain.FavoriteAuthor
import com.sysatra.feature.socialpublish.domain.FavoriteAuthorBank
import com.sysatra.feature.socialpublish.domain.OpeningStyle
import com.sysatra.feature.socialpublish.domain.PersonaLengthPreference
import com.sysatra.feature.socialpublish.domain.PublishAudience
import com.sysatra.feature.socialpublish.domain.PublishContentFocus
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget
import com.sysatra.feature.socialpublish.domain.QuestionnaireSample
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.ResolvedPersonaProfile
import com.sysatra.feature.socialpublish.domain.SentenceStyle
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.StylePersonaQuestionnaireBank
import com.sysatra.feature.socialpublish.ui.PersonaEmojiNameRow

// Position step: reassurance text, the content-focus chips, the audience options
// and a skip action.
@Composable
fun QuestionnairePositionStep(
    selections: QuestionnaireSelections,
    onFocus: (PublishContentFocus) -> Unit,
    onAudience: (PublishAudience) -> Unit,
    onSkip: () -> Unit,
) {
    // Highlighting comes only from comparing selections with each entry, and taps are forwarded
    // unchanged. Whether a second tap on the chosen entry keeps or clears it is therefore up to
    // the caller of onFocus and onAudience.
    Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
        Text(
            stringResource(QuestionnaireCopy.reassuranceRes()),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            QuestionnaireSectionTitle(title = stringResource(QuestionnaireCopy.q1TitleRes()))
            // chunked(2) turns the enum list into a two-column grid in declaration order.
            // focusEmoji maps twelve entries with no else branch, so every row is currently full
            // and the lone-chip Spacer below only takes effect if the count becomes odd.
            PublishContentFocus.entries.chunked(2).forEach { rowFocuses ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip carries weight(1f), so the two chips of a row split its width
                    // equally. The emoji prefix is looked up per entry through focusEmoji.
                    rowFocuses.forEach { focus ->
                        QuestionnaireSelectableChip(
                            label = stringResource(PublishContextCopy.focusRes(focus)),
                            selected = selections.contentFocus == focus,
                            onClick = { onFocus(focus) },
                            modifier = Modifier.weight(1f),
                            prefix = focusEmoji(focus),
                        )
                    }
                    // Keeps a lone chip in the last row at half width.
                    if (rowFocuses.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            QuestionnaireSectionTitle(title = stringResource(QuestionnaireCopy.q2TitleRes()))
            // One OptionRow per audience in enum order. Each row always gets a non-null example
            // caption from QuestionnaireCopy, so every audience shows a label line and a caption
            // line.
            PublishAudience.entries.forEach { audience ->
                OptionRow(
                    selected = selections.audience == audience,
                    label = stringResource(PublishContextCopy.audienceRes(audience)),
                    caption = stringResource(QuestionnaireCopy.audienceExampleRes(audience)),
                    onClick = { onAudience(audience) },
                )
            }
        }

        // clickable is applied before padding, so the 8dp vertical padding lies inside the touch
        // area. The icon and the text form one tap target that calls onSkip.
        Row(
            modifier = Modifier
                .clickable(onClick = onSkip)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // contentDescription is null because the text next to the icon already says what the
            // row does.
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

// Style step of the questionnaire: caption archetype options and persona length chips.
@Composable
internal fun QuestionnaireStyleStep(
  selections: QuestionnaireSelections,
  onArchetype: (SocialCaptionArchetype) -> Unit,
  onLength: (PersonaLengthPreference) -> Unit,
) {
  // The archetype and length sections follow the same 32dp/12dp spacing as the position step. Both
  // again only forward taps and derive highlighting from selections.
  Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.q3TitleRes()))
      // The label and example resource ids are resolved per archetype before stringResource. Each
      // OptionRow therefore shows the archetype name with an example caption underneath.
      SocialCaptionArchetype.entries.forEach { ar ->
        @StringRes val label: Int = PublishContextCopy.archetypeRes(ar)
        @StringRes val example: Int = QuestionnaireCopy.archetypeExampleRes(ar)
        OptionRow(
          selected = selections.captionArchetype == ar,
          label = stringResource(label),
          caption = stringResource(example),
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
        // All length preferences sit in one Row, each weighted 1f, so the full width is split
        // evenly by the number of PersonaLengthPreference entries. The short label goes to the
        // chip's label parameter and the longer hint to its title parameter.
        PersonaLengthPreference.entries.forEach { pref ->
          val title = stringResource(QuestionnaireCopy.lengthLabelRes(pref))
          val hint = stringResource(QuestionnaireCopy.lengthHintRes(pref))
          QuestionnaireSelectableChip(
            label = title,
            selected = selections.preferredLength == pref,
            onClick = { onLength(pref) },
            modifier = Modifier.weight(1f),
            title = hint,
          )
        }
      }
    }
  }
}

// Voice step: lays out the opening, sentence and voice blind-pick sections.
@Composable
fun QuestionnaireVoiceAStep(
    selections: QuestionnaireSelections,
    customAnswers: Map<QuestionnaireEscapeTarget, String>,
    isCustomActive: (QuestionnaireEscapeTarget) -> Boolean,
    onOpening: (OpeningStyle) -> Unit,
    onSentence: (SentenceStyle) -> Unit,
    onVoice: (SocialVoicePreset) -> Unit,
    onEscape: (QuestionnaireEscapeTarget) -> Unit,
    onSelectCustom: (QuestionnaireEscapeTarget) -> Unit,
    onSelectPreset: (QuestionnaireEscapeTarget) -> Unit,
) {
    // Each section hands the picker the current value as a raw string, so the picker can match it
    // against the question's option ids. It also passes the custom answer text and whether the
    // custom choice is active for that target.
    Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
        // A preset pick first stores the parsed value, then reports onSelectPreset for the same
        // target. customAnswer is null when customAnswers holds no entry for OPENING.
        BlindSection(
            title = stringResource(QuestionnaireCopy.q5TitleRes()),
            question = StylePersonaQuestionnaireBank.openingQuestion,
            selectedRaw = selections.openingStyle.rawValue,
            customAnswer = customAnswers[QuestionnaireEscapeTarget.OPENING],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.OPENING),
            onSelect = { rawId ->
                onOpening(OpeningStyle.fromRaw(rawId))
                onSelectPreset(QuestionnaireEscapeTarget.OPENING)
            },
            onOpenEscape = { onEscape(QuestionnaireEscapeTarget.OPENING) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.OPENING) },
        )
        BlindSection(
            title = stringResource(QuestionnaireCopy.q6TitleRes()),
            question = StylePersonaQuestionnaireBank.sentenceStyleQuestion,
            selectedRaw = selections.sentenceStyle.rawValue,
            customAnswer = customAnswers[QuestionnaireEscapeTarget.SENTENCE],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.SENTENCE),
            onSelect = { rawId ->
                onSentence(SentenceStyle.fromRaw(rawId))
                onSelectPreset(QuestionnaireEscapeTarget.SENTENCE)
            },
            onOpenEscape = { onEscape(QuestionnaireEscapeTarget.SENTENCE) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.SENTENCE) },
        )
        // Unlike opening and sentence, which use rawValue and fromRaw, the voice section uses
        // storageRaw and fromStorageRaw. The ids this question's options report must therefore be
        // storage values.
        BlindSection(
            title = stringResource(QuestionnaireCopy.q7TitleRes()),
            question = StylePersonaQuestionnaireBank.voicePresetQuestion,
            selectedRaw = selections.voicePreset.storageRaw,
            customAnswer = customAnswers[QuestionnaireEscapeTarget.VOICE],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.VOICE),
            onSelect = { rawId ->
                onVoice(SocialVoicePreset.fromStorageRaw(rawId))
                onSelectPreset(QuestionnaireEscapeTarget.VOICE)
            },
            onOpenEscape = { onEscape(QuestionnaireEscapeTarget.VOICE) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.VOICE) },
        )
    }
}

/**
 * Second voice step: ending style as a blind pick, then a taboo checklist, then emoji density as a
 * blind pick. Both blind picks follow the same store-then-onSelectPreset order as the first voice
 * step.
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
    // The taboo list is turned into a set once per composition, so each row's `in` check is a set
    // lookup and duplicate entries collapse.
    val taboos = selections.taboos.toSet()
    Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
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
            // Which rows appear, and in what order, comes from questionnaireTaboos(). Whether a
            // row is checked comes from the selections' set, so the two sources can list different
            // taboos.
            QuestionnaireCopy.questionnaireTaboos().forEach { taboo ->
                val isSelected = taboo in taboos
                // The whole Surface is the tap target and only reports onToggleTaboo. Adding or
                // removing the taboo from selections is left to the caller.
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
                        Text(stringResource(QuestionnaireCopy.tabooLabelRes(taboo)))
                        // With onCheckedChange = null the Checkbox only displays state and takes
                        // no taps itself. A tap anywhere on the row therefore reaches the
                        // Surface's clickable and is reported exactly once.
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
 * Thin adapter over BlindOptionPicker. It renames the section's parameters to the picker's names
 * (title to promptTitle, customAnswer to customAnswerPreview) and always fills the available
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

/**
 * Shared heading for every section: titleMedium with only the weight overridden to SemiBold, so
 * the headings stay consistent across steps.
 */
@Composable
private fun QuestionnaireSectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}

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
    // The checkbox is a text glyph rather than a control. It is tinted primary when selected and
    // tertiary otherwise, with the localized taboo label beside it.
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

/**
 * Chat-style emoji question built from a SingleChoice turn. The current density arrives as a raw
 * string and the chosen option is parsed with EmojiDensity.fromRaw.
 */
@Composable
private fun EmojiStep(
    turn: ChatTurn.SingleChoice,
    density: String,
    onDensity: (EmojiDensity) -> Unit,
    onEscape: (QuestionnaireEscapeTarget) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    ChatBubble(text = stringResource(turn.promptRes), fromUser = false)
    // ifEmpty maps an empty density string to null, so the group receives no selected id instead
    // of an empty one.
    ChoiceGroup(
        single = turn,
        selectedSingle = density.ifEmpty { null },
        onSingle = {
            onDensity(EmojiDensity.fromRaw(it))
            onEscape(QuestionnaireEscapeTarget.EMOJI)
        },
    )
    // The escape button always targets EMOJI, independent of the current density.
    QuestionnaireEscapeButton(
        label = stringResource(QuestionnaireCopy.escapeNotLikeRes()),
        onClick = { onEscape(QuestionnaireEscapeTarget.EMOJI) },
    )
}

@Composable
fun QuestionnaireAuthorStep(
    selectedId: String?,
    onSelect: (String?) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // The title and description come before the list of authors, and the author list is fixed by
    // FavoriteAuthorBank.
    QuestionnaireSectionTitle(stringResource(QuestionnaireCopy.authorTitleRes()))
    Text(
        text = stringResource(QuestionnaireCopy.authorDescRes()),
        color = SysaTraColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    // Rows are matched to the selection by id. Example: with selectedId "a", tapping author "a"
    // sends onSelect(null) and tapping author "b" sends onSelect("b"). With selectedId null, any
    // tap sends that author's id.
    FavoriteAuthorBank.authors.forEach { author ->
        AuthorRow(
            author = author,
            selected = selectedId == author.id,
            // Tapping the selected author again clears the selection.
            onClick = { onSelect(author.id.takeIf { selectedId != it }) },
        )
    }
}

/**
 * Naming step: the emoji and display name are owned by the caller and passed straight to
 * PersonaEmojiNameRow, along with localized placeholders for both fields.
 */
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
            name = displayName,
            onEmojiChange = onEmoji,
            onNameChange = onName,
            namePlaceholder = stringResource(QuestionnaireCopy.namingPlaceholderRes()),
            emojiPlaceholder = stringResource(QuestionnaireCopy.namingEmojiPlaceholderRes()),
        )
    }
}

@Composable
private fun OptionRow(
    selected: Boolean,
    label: String,
    caption: String?,
    onClick: () -> Unit,
) {
    // The selected state shows only through the label's colour (aether) and its Medium weight.
    // There is no indicator icon, and the Surface looks the same either way.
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
            Text(
                text = label,
                color = if (selected) SysaTraColors.aether else SysaTraColors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
            // A null caption drops the second line entirely; every caller in this file passes a
            // non-null caption.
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

// This part of the file holds the option row, the author row and the emoji
// lookup for publish focus categories.
@Composable
internal fun optionRowContent(
    selected: Boolean,
    title: String,
    subtitle: String,
) {
    // Radio indicator, then a title over a subtitle. The subtitle is always shown, with 2dp top
    // padding separating it from the title.
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuestionnaireRadioIndicator(selected = selected)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = SysaTraColors.textPrimary, fontSize = 15.sp)
            Text(
                subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun AuthorRow(
    author: FavoriteAuthor,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row is the tap target. The text Column
    // takes weight 1f, filling the width left after the indicator.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuestionnaireRadioIndicator(selected = selected)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(author.name, color = SysaTraColors.textPrimary, fontSize = 15.sp)
            // maxLines = 1 cuts a long style hint down to a single line.
            Text(
                author.styleHint,
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * The when has no else branch, so adding a PublishContentFocus entry fails to compile until an
 * emoji is assigned here.
 */
private fun focusEmoji(focus: PublishContentFocus): String =
    when (focus) {
        PublishContentFocus.DAILY -> "📷"
        PublishContentFocus.FOOD -> "🍜"
        PublishContentFocus.FITNESS -> "💪"
        PublishContentFocus.TRAVEL_OUTING -> "✈️"
        PublishContentFocus.FAMILY -> "👨‍👩‍👧"
        PublishContentFocus.WORK_STUDY -> "💼"
        PublishContentFocus.SHOPPING -> "🛍️"
        PublishContentFocus.HOTEL_STAY -> "🏨"
        PublishContentFocus.SCENIC_REVIEW -> "🏔️"
        PublishContentFocus.PET_LIFE -> "🐾"
        PublishContentFocus.HOBBIES -> "🎨"
        PublishContentFocus.SOCIAL_GATHERING -> "🎉"
    }

// Preview step: the persona preview with its chips, the generated samples and the related notices.
@Composable
internal fun QuestionnairePreviewStep(
    state: QuestionnaireUiState,
    onGenerate: () -> Unit,
    onRegenerate: () -> Unit,
    onRate: (String, Int) -> Unit,
    onEdit: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // On the lightweight path only the placeholder card is drawn. The profile, samples,
        // generation controls, errors and adjust hint are all skipped.
        if (state.isLightweightPath) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = SysaTraColors.surface,
            ) {
                LightweightPlaceholder()
            }
        } else {
            // The position label, chips, author line and avoided-topics card appear only when
            // previewProfile is non-null. The sample section below renders either way.
            state.previewProfile?.let { profile ->
                Text(
                    text = stringResource(QuestionnaireCopy.previewPositionRes()),
                    color = SysaTraColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PreviewChip(stringResource(PublishContextCopy.focusRes(profile.contentFocus)))
                    PreviewChip(stringResource(PublishContextCopy.archetypeRes(profile.captionArchetype)))
                    PreviewChip(stringResource(QuestionnaireCopy.voiceLabelRes(profile.voicePreset)))
                }

                // The author line sits inside the profile block, so it appears only when both a
                // profile and a favourite author exist. Its text is formatted through Resources
                // with the author's name rather than through stringResource.
                state.favoriteAuthor?.let { author ->
                    Text(
                        text = QuestionnaireCopy.previewAuthorLean(
                            LocalContext.current.resources,
                            author.name,
                        ),
                        color = SysaTraColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // The avoided-topics card is drawn only when the profile has at least one negative
                // constraint.
                if (profile.questionnaireNegativeConstraints.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = SysaTraColors.surface,
                    ) {
                        PreviewNegativeConstraints(profile)
                    }
                }
            }

            // The generate card appears only before the first sample and while nothing is
            // generating. Example: with no samples and generating false, the card shows. Once the
            // state reports generating, the card gives way to the spinner row, and once samples
            // exist it does not return.
            if (state.samples.isEmpty() && !state.isGeneratingSample) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, SysaTraColors.primary.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .clickable(onClick = onGenerate),
                    shape = RoundedCornerShape(16.dp),
                    color = SysaTraColors.primary.copy(alpha = 0.08f),
                ) {
                    PreviewSampleCosts(state)
                }
            }

            // The spinner shows whenever generation runs, including regeneration while samples are
            // already listed.
            if (state.isGeneratingSample) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = SysaTraColors.primary,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = stringResource(QuestionnaireCopy.sampleGeneratingRes()),
                        color = SysaTraColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }

            val generatedSamples = state.samples
            generatedSamples.forEach { sample ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = SysaTraColors.surface,
                ) {
                    SampleColumn(sample = sample, onRate = onRate, onSampleAction = onEdit)
                }
            }

            if (generatedSamples.isNotEmpty()) {
                // The hint is shown while any sample is still neither rated nor edited.
                val hasUnrated = generatedSamples.any { (it.rating ?: 0) == 0 && !it.isEdited }
                // A null rating counts as 0. Example: for one unrated, unedited sample and one
                // rated 4, the hint shows. Once the first sample is rated or edited, it hides.
                if (hasUnrated) {
                    Text(
                        text = stringResource(QuestionnaireCopy.sampleRatingHintRes()),
                        color = SysaTraColors.textTertiary,
                        fontSize = 12.sp,
                    )
                }
                // While regenerations remain, a tappable row is shown. Its clickable is disabled
                // during generation, so a second request cannot be sent while one is running. Once
                // exhausted, only a notice text is shown.
                val exhausted = state.isSampleExhausted
                if (!exhausted) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.isGeneratingSample, onClick = onRegenerate),
                        shape = RoundedCornerShape(14.dp),
                        color = SysaTraColors.primary.copy(alpha = 0.06f),
                    ) {
                        RegenRow(state)
                    }
                } else {
                    Text(
                        text = stringResource(QuestionnaireCopy.sampleExhaustedRes()),
                        color = SysaTraColors.textTertiary,
                        fontSize = 13.sp,
                    )
                }
            }

            // The error notice is independent of samples and generating state. Its text comes from
            // questionnaireNoticeText and is tinted with the warning colour.
            state.sampleGenerationError?.let { error ->
                Text(
                    text = questionnaireNoticeText(error),
                    color = SysaTraColors.warning,
                    fontSize = 13.sp,
                )
            }

            // This adjust hint always closes the non-lightweight preview.
            Text(
                text = stringResource(QuestionnaireCopy.previewAdjustRes()),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}

// Shown instead of the preview on the lightweight path: its title and body.
@Composable
private fun LightweightPlaceholder() {
    // Title over body, both from QuestionnaireCopy. The enclosing Surface in the preview step
    // supplies the rounded card.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = stringResource(QuestionnaireCopy.lightweightTitleRes()),
            color = SysaTraColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(QuestionnaireCopy.lightweightBodyRes()),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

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
        // Each constraint is interpolated as-is into a line prefixed with a middle dot, with no
        // resource lookup.
        profile.questionnaireNegativeConstraints.forEach { tag ->
            Text(
                text = "· $tag",
                color = SysaTraColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun PreviewSampleCosts(state: QuestionnaireUiState) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The same sampleCostsCredit flag chooses both the title and the rule line, so the two
        // always describe the same case, paid or free.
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
        // The edited label appears above the stars only when the sample is marked as edited.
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
            // Star n (index + 1) is filled when n ≤ rating, with null treated as 0. Example: a
            // rating of 3 fills stars 1–3 and leaves 4–5 outlined; tapping the fourth star sends
            // onRate(id, 4). A null rating leaves all five outlined.
            repeat(5) { index ->
                val filled = index + 1 <= (sample.rating ?: 0)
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
            Spacer(Modifier.weight(1f))
            // The weighted Spacer pushes the edit button to the right end. The button reports only
            // the sample's id through onSampleAction, which the preview step wires to onEdit.
            TextButton(onClick = { onSampleAction(sample.id) }) { Text(stringResource(QuestionnaireCopy.sampleEditRes())) }
        }
    }
}

@Composable
private fun RegenRow(state: QuestionnaireUiState) {
    val copy = QuestionnaireCopy
    val context = LocalContext.current
    // The regenerate label is on the left, and the weighted Spacer pushes the remaining count to
    // the right. The count text is formatted through Resources from remainingRegenerations.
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

// Small rounded label tinted with the primary color.
@Composable
private fun PreviewChip(label: String) {
    // clip comes before background, so the 12% tint is cut to the 8dp rounded shape. Padding comes
    // last, so the spacing sits inside the tinted area.
    Text(
        text = label,
        color = SysaTraColors.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.primary.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
