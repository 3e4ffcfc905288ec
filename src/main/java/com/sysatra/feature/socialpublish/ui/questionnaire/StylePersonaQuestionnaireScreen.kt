/*
 * Drives a multi-step style persona questionnaire from one view model state. The step shown, the
 * progress bar, the bottom-bar label and whether its buttons are enabled all come from that state.
 * Answer changes go back through view model calls. Local remembered flags control three overlay
 * dialogs: editing a sample, confirming a paid generation, and the escape dialog, which instead
 * follows the state's escapeTarget. On the last step the primary button saves instead of
 * advancing, and onFinished is handed to save rather than called here.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.QuestionnaireStep
import com.sysatra.feature.socialpublish.ui.socialPublishTextFieldColors

/**
 * Renders the current questionnaire step, its navigation and its dialogs from the collected state,
 * and forwards each user action to the view model. The screen itself only owns which sample is
 * being edited and the paid-generation confirmation flow.
 */
@Composable
fun StylePersonaQuestionnaireScreen(
    onNavigateBack: () -> Unit,
    onFinished: () -> Unit,
    model: StylePersonaQuestionnaireViewModel = hiltViewModel(),
) {
    // Collection is lifecycle-aware, so state updates stop while the screen is below the started
    // state, and every branch below reads this single snapshot.
    val state by model.state.collectAsStateWithLifecycle()
    // Holds the id of the sample whose edit dialog is open; null means no edit dialog is shown.
    var editingSampleId by remember { mutableStateOf<String?>(null) }
    var showCreditDialog by remember { mutableStateOf(false) }
    // Records whether the pending paid action was a regenerate (true) or a first generate (false),
    // so confirming the credit dialog passes the right flag to confirmPaidAndGenerate.
    var pendingRegenerate by remember { mutableStateOf(false) }

    // The bottom bar's next action calls model.save(onFinished) only when the current step is
    // NAMING; on every other step it calls model.goNext().
    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(QuestionnaireCopy.stepTitleRes(state.currentStep)),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        bottomBar = {
            QuestionnaireBottomBar(
                state = state,
                onBack = model::goBack,
                onNext = {
                    if (state.currentStep == QuestionnaireStep.NAMING) model.save(onFinished) else model.goNext()
                },
            )
        },
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Progress is read inside a lambda from state.progress, so the bar follows each state
            // change.
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(4.dp).clip(RoundedCornerShape(50)),
                color = SysaTraColors.primary,
                trackColor = SysaTraColors.textTertiary.copy(alpha = 0.2f),
            )

            // weight(1f) gives the step content all height left after the progress bar, and the
            // content scrolls inside that area.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Exactly one step composable is shown, chosen by currentStep; each one receives
                // only the selections and callbacks it edits.
                when (state.currentStep) {
                    // Focus and audience are written by copying the current selections inside
                    // updateSelections; onSkip jumps straight to the naming step.
                    QuestionnaireStep.POSITION -> QuestionnairePositionStep(
                        selections = state.selections,
                        onFocus = { focus -> model.updateSelections { it.copy(contentFocus = focus) } },
                        onAudience = { audience -> model.updateSelections { it.copy(audience = audience) } },
                        onSkip = model::skipToNaming,
                    )
                    QuestionnaireStep.STYLE -> QuestionnaireStyleStep(
                        selections = state.selections,
                        onArchetype = { archetype -> model.updateSelections { it.copy(captionArchetype = archetype) } },
                        onLength = { preference -> model.updateSelections { it.copy(preferredLength = preference) } },
                    )
                    // A target counts as custom-active only when a custom answer is recorded for
                    // it and it is also listed in activeCustomTargets, so a stored answer alone
                    // does not mark it active.
                    QuestionnaireStep.VOICE_A -> QuestionnaireVoiceAStep(
                        selections = state.selections,
                        customAnswers = state.customAnswers,
                        isCustomActive = { target -> state.customAnswers[target] != null && target in state.activeCustomTargets },
                        onOpening = model::setOpening,
                        onSentence = model::setSentence,
                        onVoice = model::setVoice,
                        onEscape = model::handleEscape,
                        onSelectCustom = model::selectCustom,
                        onSelectPreset = model::selectPreset,
                    )
                    // Uses the same custom-active rule as VOICE_A; taboos are toggled one at a
                    // time rather than set as a whole list.
                    QuestionnaireStep.VOICE_B -> QuestionnaireVoiceBStep(
                        selections = state.selections,
                        customAnswers = state.customAnswers,
                        isCustomActive = { target -> state.customAnswers[target] != null && target in state.activeCustomTargets },
                        onEnding = model::setEnding,
                        onEmoji = model::setEmojiDensity,
                        onToggleTaboo = model::toggleTaboo,
                        onEscape = model::handleEscape,
                        onSelectCustom = model::selectCustom,
                        onSelectPreset = model::selectPreset,
                    )
                    QuestionnaireStep.AUTHOR -> QuestionnaireAuthorStep(
                        selectedId = state.selections.favoriteAuthorRaw,
                        onSelect = model::setFavoriteAuthor,
                    )
                    QuestionnaireStep.PREVIEW -> QuestionnairePreviewStep(
                        state = state,
                        // Paid samples ask for confirmation until the session has been confirmed once.
                        onGenerate = {
                            if (state.sampleCostsCredit && !state.hasConfirmedPaidSession) {
                                // First generate while unconfirmed: mark it as not a regenerate
                                // and open the credit dialog instead of generating.
                                pendingRegenerate = false; showCreditDialog = true
                            } else model.generateOrRegenerateSample(false)
                        },
                        onRegenerate = {
                            if (state.sampleCostsCredit && !state.hasConfirmedPaidSession) {
                                // Regenerate while unconfirmed: set the flag to true so the
                                // dialog's confirm button passes true.
                                pendingRegenerate = true; showCreditDialog = true
                            } else model.generateOrRegenerateSample(true)
                        },
                        onRate = model::rateSample,
                        onEdit = { editingSampleId = it },
                    )
                    QuestionnaireStep.NAMING -> QuestionnaireNamingStep(
                        emoji = state.emoji,
                        displayName = state.displayName,
                        onEmoji = model::setEmoji,
                        onName = model::setDisplayName,
                    )
                }
                // Any save error is shown under the step content, inside the scrolling column,
                // whichever step is showing.
                state.saveError?.let { err ->
                    Text(text = questionnaireNoticeText(err), modifier = Modifier.padding(top = 12.dp), color = SysaTraColors.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // The dialog stays up while escapeTarget is non-null. Dismiss and confirming the default both
    // call dismissEscape. With no earlier answer, the field starts empty.
    state.escapeTarget?.let { target ->
        SentencePickEscapeDialog(
            defaultLabel = stringResource(QuestionnaireCopy.escapeDefaultLabelRes(target)),
            existingCustomText = state.customAnswers[target].orEmpty(),
            onDismiss = model::dismissEscape,
            onConfirmDefault = model::dismissEscape,
            onCustom = { text -> model.recordCustomAnswer(target, text) },
        )
    }

    // The sample is looked up by id on each recomposition; if no sample in the list has that id,
    // no dialog is drawn.
    editingSampleId?.let { id ->
        val sample = state.samples.firstOrNull { it.id == id } ?: return@let
        // Saving sends the edited text to editSample and then clears the id, which closes the
        // dialog.
        SampleEditDialog(
            initialText = sample.text,
            onDismiss = { editingSampleId = null },
            onConfirm = { updated ->
                model.editSample(id, updated)
                editingSampleId = null
            },
        )
    }

    // Cancelling or dismissing only closes the dialog and generates nothing. Confirming closes it
    // first, then calls confirmPaidAndGenerate with the action recorded in pendingRegenerate. The
    // message text is built from creditsRemaining.
    if (showCreditDialog) {
        AlertDialog(
            onDismissRequest = { showCreditDialog = false },
            title = { Text("生成个人风格示例") },
            text = {
                Text(
                    QuestionnaireCopy.sampleCostAlert(LocalContext.current.resources, state.creditsRemaining),
                    color = SysaTraColors.textSecondary,
                )
            },
            confirmButton = {
                TextButton(onClick = { showCreditDialog = false; model.confirmPaidAndGenerate(pendingRegenerate) }) { Text("继续") }
            },
            dismissButton = { TextButton(onClick = { showCreditDialog = false }) { Text("取消") } },
            containerColor = SysaTraColors.surface,
        )
    }
}

/**
 * Bottom navigation row: an optional back button on the left and a primary button on the right
 * whose label and width depend on the step and saving state.
 */
@Composable
private fun QuestionnaireBottomBar(
    state: QuestionnaireUiState,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(SysaTraColors.background.copy(alpha = 0.96f))
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is left out entirely, not disabled, when canGoBack is false.
        if (state.canGoBack) {
            TextButton(onClick = onBack) { Text("返回") }
        }
        // The weighted spacer keeps the primary button at the right edge even when there is no
        // back button.
        Spacer(Modifier.weight(1f))
        // VOICE_A and VOICE_B use the continue label, AUTHOR uses the see-effect label, and NAMING
        // picks apply in editing mode or create-and-activate otherwise. All other steps use next.
        val labelRes = when (state.currentStep) {
            QuestionnaireStep.VOICE_A, QuestionnaireStep.VOICE_B ->
                QuestionnaireCopy.continueRes()
            QuestionnaireStep.AUTHOR -> QuestionnaireCopy.seeEffectRes()
            QuestionnaireStep.NAMING -> if (state.isEditingMode) {
                QuestionnaireCopy.applyRes()
            } else {
                QuestionnaireCopy.createAndActivateRes()
            }
            else -> QuestionnaireCopy.nextRes()
        }
        var label = stringResource(labelRes)
        // While saving, the saving label replaces whatever label the step chose.
        if (state.isSaving) {
            label = stringResource(QuestionnaireCopy.savingRes())
        }
        // The button is enabled only when canGoForward is true and no save is running, which stops
        // a second save from starting. It is 200.dp wide on NAMING and 140.dp on every other step.
        QuestionnairePrimaryButton(
            text = label,
            enabled = state.canGoForward && !state.isSaving,
            onClick = onNext,
            modifier = Modifier.width(if (state.currentStep == QuestionnaireStep.NAMING) 200.dp else 140.dp),
        )
    }
}

/**
 * Dialog for rewriting one sample's text; it reports the result through onConfirm and changes no
 * sample itself.
 */
@Composable
private fun SampleEditDialog(
    initialText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // initialText is only read the first time; while the dialog stays composed, later changes to
    // it do not reset what the user has typed.
    var text by remember { mutableStateOf(initialText) }
    // Save is enabled only when the trimmed text is non-empty, but onConfirm receives the text
    // untrimmed; for example, "  hi " is passed on with its spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑示例") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 5,
                colors = socialPublishTextFieldColors(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }, enabled = text.trim().isNotEmpty()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = SysaTraColors.surface,
    )
}
