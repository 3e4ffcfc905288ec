/*
 * Runs a bottom sheet where the user describes a smart album in one sentence, has it parsed into a
 * SmartAlbumRule, reviews an estimate of matching photos and then confirms the save. All state
 * lives in remembered Compose variables, and `step` picks which block renders as it moves from
 * Describe to Parsing to Confirm to Saving. Parsing and estimating are handed to caller callbacks,
 * which report back through lambdas that write into that state. A LaunchedEffect starts an
 * estimate whenever Confirm is showing with a parsed rule and no counts yet, so clearing the
 * counts forces a fresh estimate. The caller's isLoading flag disables the inputs on every step.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.SmartAlbumRule

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumAIRuleEditSheet(
    initialDescription: String,
    isLoading: Boolean,
    isNewRule: Boolean,
    onDismiss: () -> Unit,
    onParseDescription: (String, (SmartAlbumParseResult) -> Unit) -> Unit,
    onEstimateMatches: (SmartAlbumRule, (SmartAlbumRuleMatchEstimate) -> Unit) -> Unit,
    onSaveConfirmed: (String, SmartAlbumRule) -> Unit,
) {
    // The sheet always opens on Describe, and nothing here moves it back out of Saving.
    var step by remember { mutableStateOf(EditSmartAlbumRuleStep.Describe) }
    // Keyed on initialDescription, so a new value from the caller replaces whatever the user
    // typed. The new value goes through AIAlbumDescriptionPolicy.truncate first.
    var description by remember(initialDescription) {
        mutableStateOf(
            AIAlbumDescriptionPolicy.truncate(initialDescription),
        )
    }
    // Kept when the user returns to Describe, so the condition card still has data until a new
    // parse replaces it.
    var parsedRule by remember { mutableStateOf<SmartAlbumRule?>(null) }
    var summaryLines by remember { mutableStateOf<List<AlbumRuleSummaryLine>>(emptyList()) }
    var parseError by remember { mutableStateOf<String?>(null) }
    // A null count means no estimate has arrived yet. The effect below uses that as its signal to
    // request one, and the outcome card reads it as 0.
    var totalMatchCount by remember { mutableStateOf<Int?>(null) }
    var newMatchCount by remember { mutableStateOf<Int?>(null) }
    var previewUris by remember { mutableStateOf<List<String>>(emptyList()) }
    var isEstimating by remember { mutableStateOf(false) }

    // Re-runs when the step or the rule changes. The null check skips a second request when
    // Confirm is recomposed after an estimate has already filled the counts.
    LaunchedEffect(step, parsedRule) {
        if (step == EditSmartAlbumRuleStep.Confirm && parsedRule != null && totalMatchCount == null) {
            // Stays true until the estimate callback fires. If it never fires, the save button
            // remains disabled.
            isEstimating = true
            // The `!!` holds because parsedRule was checked non-null just above in this same
            // effect run.
            onEstimateMatches(parsedRule!!) { estimate ->
                totalMatchCount = estimate.totalMatchCount
                newMatchCount = estimate.newMatchCount
                previewUris = estimate.previewUris
                isEstimating = false
            }
        }
    }

    // Clears the estimate and the error but keeps parsedRule and summaryLines. Because
    // totalMatchCount is back to null, returning to Confirm later triggers a new estimate.
    fun returnToDescribe() {
        step = EditSmartAlbumRuleStep.Describe
        totalMatchCount = null
        newMatchCount = null
        previewUris = emptyList()
        parseError = null
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Dismissing is blocked while the caller is loading or a save is in progress.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isLoading && step != EditSmartAlbumRuleStep.Saving,
                ) { }
                Text(
                    text = stringResource(
                        if (isNewRule) AlbumAIRuleCopy.enableRes() else AlbumAIRuleCopy.editTitleRes(),
                    ),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Gives the row a trailing element, so SpaceBetween places the title between this
                // spacer and the leading button.
                Spacer(Modifier.size(48.dp))
            }

            when (step) {
                // Parsing reuses the Describe layout with the field disabled and a spinner in
                // place of the button. The user can still see their text while the parse runs.
                EditSmartAlbumRuleStep.Describe, EditSmartAlbumRuleStep.Parsing -> {
                    Text(
                        text = "用一句话描述这本相册",
                        color = SysaTraColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(AlbumAIRuleCopy.editHintRes()),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Edits replace description directly. Trimming happens only when the text is
                    // sent or checked.
                    AIAlbumDescribeField(
                        value = description,
                        onValueChange = { description = it },
                        enabled = step != EditSmartAlbumRuleStep.Parsing && !isLoading,
                    )
                    // Shows the message from the last failed parse. It is cleared when a new parse
                    // starts and on return to Describe.
                    parseError?.let { message ->
                        Text(
                            text = message,
                            color = SysaTraColors.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (step == EditSmartAlbumRuleStep.Parsing) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                            Text(
                                text = stringResource(AlbumAIConfirmCopy.parsingRes()),
                                color = SysaTraColors.textSecondary,
                            )
                        }
                    } else {
                        // Enabled only when the trimmed text is non-empty; for example, "  " trims
                        // to "" and keeps the button off.
                        SysaTraPrimaryButton(
                            onClick = {
                                parseError = null
                                step = EditSmartAlbumRuleStep.Parsing
                                onParseDescription(description.trim()) { result ->
                                    when (result) {
                                        is SmartAlbumParseResult.Failure -> {
                                            // On failure the step drops back to Describe and the
                                            // message appears under the field.
                                            parseError = result.message
                                            step = EditSmartAlbumRuleStep.Describe
                                        }
                                        is SmartAlbumParseResult.Success -> {
                                            // Counts and previews are reset before switching to
                                            // Confirm so the effect sees a null total and
                                            // estimates for the new rule. Without this reset, a
                                            // stale count from an earlier rule would suppress the
                                            // estimate.
                                            parsedRule = result.outcome.rule
                                            summaryLines = result.outcome.summaryLines
                                            totalMatchCount = null
                                            newMatchCount = null
                                            previewUris = emptyList()
                                            step = EditSmartAlbumRuleStep.Confirm
                                        }
                                    }
                                }
                            },
                            enabled = description.trim().isNotEmpty() && !isLoading,
                        ) { }
                    }
                }

                // Shows the parsed conditions, the estimated outcome and a privacy chip, then
                // offers save or back.
                EditSmartAlbumRuleStep.Confirm -> {
                    Text(
                        text = "我理解你的需求",
                        color = SysaTraColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // othersApplied is true only when the rule is present and reports conditions
                    // the summary lines leave out. Editing from this card returns to Describe with
                    // counts cleared.
                    AlbumAIConfirmConditionsCard(
                        summaryLines = summaryLines,
                        descriptionText = description,
                        othersApplied = parsedRule?.hasUnsummarizedConditions == true,
                        onEditDescription = { returnToDescribe() },
                    )
                    // Already-in-album is the total minus the new matches, floored at 0. For
                    // example, 10 total and 4 new gives 4 pending and 6 already in the album. With
                    // both counts null it gives 0 and 0, and 3 total with 5 new gives 0.
                    AlbumAIConfirmOutcomeCard(
                        mode = AlbumAIConfirmOutcomeMode.ReviewOnly(
                            pendingCount = newMatchCount ?: 0,
                            alreadyInAlbumCount = ((totalMatchCount ?: 0) - (newMatchCount ?: 0)).coerceAtLeast(0),
                        ),
                        personName = parsedRule?.namedPersonKeyword,
                        previewUris = previewUris,
                        estimating = isEstimating,
                    )
                    AlbumAIConfirmPrivacyChip()
                    // Disabled until an estimate has returned, so a save cannot start while counts
                    // are still loading.
                    SysaTraPrimaryButton(
                        onClick = {
                            val rule = parsedRule ?: return@SysaTraPrimaryButton
                            step = EditSmartAlbumRuleStep.Saving
                            onSaveConfirmed(description.trim(), rule)
                        },
                        enabled = parsedRule != null && !isEstimating && !isLoading,
                    ) {
                        // The label depends on whether a rule is being created or modified.
                        Text(
                            text = stringResource(
                                if (isNewRule) {
                                    AlbumAIConfirmCopy.saveEnableRes()
                                } else {
                                    AlbumAIConfirmCopy.saveModifyRes()
                                },
                            ),
                        )
                    }
                    // Goes back to Describe through the same reset path as the condition card's
                    // edit action.
                    SysaTraSecondaryOutlinedButton(
                        onClick = { returnToDescribe() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                    ) { }
                }

                // Only a spinner and a status label are shown here. Both the dismiss button and
                // every input are unavailable while the save runs.
                EditSmartAlbumRuleStep.Saving -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = stringResource(AlbumAIConfirmCopy.editSavingRes()),
                            modifier = Modifier.padding(start = 12.dp),
                            color = SysaTraColors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}
