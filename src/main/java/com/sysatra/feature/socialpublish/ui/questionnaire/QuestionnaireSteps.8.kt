package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishContextCopy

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
        // The lightweight path replaces the whole preview. No chips, samples, generate or
        // regenerate controls, error notice or adjust hint are shown on it.
        if (state.isLightweightPath) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = SysaTraColors.surface,
            ) {
                LightweightPlaceholder()
            }
        } else {
            // With no preview profile, the label, chips, author line and constraints box are all
            // skipped. The sample section below still renders.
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

                // The author line needs both a preview profile and a favourite author; either one
                // missing hides it.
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

                // The profile content box appears only when at least one negative constraint
                // exists, so an empty list hides the whole box.
                if (profile.questionnaireNegativeConstraints.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = SysaTraColors.surface,
                    ) {
                        PreviewProfileContent(profile)
                    }
                }
            }

            // The generate prompt shows only before the first sample and while nothing is
            // generating. Once generation starts, the spinner below takes its place.
            if (state.samples.isEmpty() && !state.isGeneratingSample) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, SysaTraColors.primary.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .clickable(onClick = onGenerate),
                    shape = RoundedCornerShape(16.dp),
                    color = SysaTraColors.primary.copy(alpha = 0.08f),
                ) {
                    GenerateSampleContent(state)
                }
            }

            // During regeneration this spinner sits above the existing samples rather than
            // replacing them.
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
                    SampleItem(sample = sample, onEdit = onEdit, onRate = onRate)
                }
            }

            if (generatedSamples.isNotEmpty()) {
                // The hint is shown while any sample is still neither rated nor edited.
                val hasUnrated = generatedSamples.any { (it.rating ?: 0) == 0 && !it.isEdited }
                // A null rating and a rating of 0 both count as unrated. An edited sample counts
                // as handled whatever its rating.
                if (hasUnrated) {
                    Text(
                        text = stringResource(QuestionnaireCopy.sampleRatingHintRes()),
                        color = SysaTraColors.textTertiary,
                        fontSize = 12.sp,
                    )
                }
                val exhausted = state.isSampleExhausted
                // Once samples are exhausted, the regenerate control is replaced by a notice and
                // cannot be reached.
                if (!exhausted) {
                    // Taps are ignored while a sample is generating, so regeneration cannot be
                    // requested again until the current one finishes.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.isGeneratingSample, onClick = onRegenerate),
                        shape = RoundedCornerShape(14.dp),
                        color = SysaTraColors.primary.copy(alpha = 0.06f),
                    ) {
                        RegenerateContent(state)
                    }
                } else {
                    Text(
                        text = stringResource(QuestionnaireCopy.sampleExhaustedRes()),
                        color = SysaTraColors.textTertiary,
                        fontSize = 13.sp,
                    )
                }
            }

            // The error is shown regardless of sample state, so it can appear together with the
            // generate prompt or the samples.
            state.sampleGenerationError?.let { error ->
                Text(
                    text = questionnaireNoticeText(error),
                    color = SysaTraColors.warning,
                    fontSize = 13.sp,
                )
            }

            // The adjust hint always closes the non-lightweight preview.
            Text(
                text = stringResource(QuestionnaireCopy.previewAdjustRes()),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
