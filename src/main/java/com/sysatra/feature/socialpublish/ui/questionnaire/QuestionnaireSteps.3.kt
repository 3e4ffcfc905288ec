package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.feature.socialpublish.domain.OpeningStyle
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.SentenceStyle
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.StylePersonaQuestionnaireBank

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
    Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
        // A preset pick first stores the parsed value, then reports onSelectPreset for the same
        // target. customText is null when customAnswers holds no entry for OPENING.
        BlindSection(
            systemTitle = stringResource(QuestionnaireCopy.q5TitleRes()),
            question = StylePersonaQuestionnaireBank.openingQuestion,
            selectedRaw = selections.openingStyle.rawValue,
            customText = customAnswers[QuestionnaireEscapeTarget.OPENING],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.OPENING),
            onSelect = { rawId ->
                onOpening(OpeningStyle.fromRaw(rawId))
                onSelectPreset(QuestionnaireEscapeTarget.OPENING)
            },
            onEscape = { onEscape(QuestionnaireEscapeTarget.OPENING) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.OPENING) },
        )
        // Every lookup and callback in this section must pass SENTENCE. Mixing targets would read
        // or change another section's custom answer or active state.
        BlindSection(
            systemTitle = stringResource(QuestionnaireCopy.q6TitleRes()),
            question = StylePersonaQuestionnaireBank.sentenceStyleQuestion,
            selectedRaw = selections.sentenceStyle.rawValue,
            customText = customAnswers[QuestionnaireEscapeTarget.SENTENCE],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.SENTENCE),
            onSelect = { rawId ->
                onSentence(SentenceStyle.fromRaw(rawId))
                onSelectPreset(QuestionnaireEscapeTarget.SENTENCE)
            },
            onEscape = { onEscape(QuestionnaireEscapeTarget.SENTENCE) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.SENTENCE) },
        )
        // Voice ids use storageRaw and fromStorageRaw, not rawValue and fromRaw as the other two
        // sections do. selectedRaw and the parse in onSelect must use the same form, or a pick
        // would not match the option shown as selected.
        BlindSection(
            systemTitle = stringResource(QuestionnaireCopy.q7TitleRes()),
            question = StylePersonaQuestionnaireBank.voicePresetQuestion,
            selectedRaw = selections.voicePreset.storageRaw,
            customText = customAnswers[QuestionnaireEscapeTarget.VOICE],
            isCustomActive = isCustomActive(QuestionnaireEscapeTarget.VOICE),
            onSelect = { rawId ->
                onVoice(SocialVoicePreset.fromStorageRaw(rawId))
                onSelectPreset(QuestionnaireEscapeTarget.VOICE)
            },
            onEscape = { onEscape(QuestionnaireEscapeTarget.VOICE) },
            onSelectCustom = { onSelectCustom(QuestionnaireEscapeTarget.VOICE) },
        )
    }
}
