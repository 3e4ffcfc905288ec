package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.ui.CaptionCreditsPaywallDialogs

// Confirmation and alert dialogs driven by the UI state flags, followed by the credits paywall wiring.
@Composable
private fun MemoirGenerationDialogs(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    // Each flag is checked on its own, so several true flags compose several dialogs at once.
    if (state.showCreditSpendConfirm) {
        // Tapping outside, back, and Cancel all call dismissCreditSpend, so credits are spent only
        // through confirmSpendRegeneration.
        AlertDialog(
            onDismissRequest = model::dismissCreditSpend,
            confirmButton = {
                TextButton(onClick = model::confirmSpendRegeneration) {
                    Text(stringResource(R.string.photogravity_generate_paid_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissCreditSpend) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_credit_spend_confirm_title)) },
            text = {
                Text(
                    if (state.creditsRemaining != null) {
                        // The balance variant is used only when creditsRemaining is known.
                        // Otherwise the message shows just the cost.
                        stringResource(
                            R.string.memoir_credit_spend_confirm_message_balance,
                            state.creditSpendCost,
                            state.creditsRemaining,
                        )
                    } else {
                        stringResource(
                            R.string.memoir_credit_spend_confirm_message,
                            state.creditSpendCost,
                        )
                    },
                )
            },
        )
    }
    if (state.showPaidConflictConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissPaidConflict,
            confirmButton = {
                TextButton(onClick = model::confirmExhaustedRegeneration) {
                    Text(stringResource(R.string.photogravity_generate_open_membership))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissPaidConflict) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_generation_paid_conflict_title)) },
            text = { Text(stringResource(R.string.memoir_generation_paid_conflict_body)) },
        )
    }
    if (state.showExpandConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissExpand,
            confirmButton = {
                TextButton(onClick = model::confirmExpand) {
                    Text(stringResource(R.string.memoir_rerun_expand_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissExpand) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_rerun_expand_confirm_title)) },
            text = { Text(stringResource(R.string.memoir_rerun_expand_confirm_body, state.expandCost)) },
        )
    }
    if (state.showShrinkConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissShrink,
            confirmButton = {
                TextButton(onClick = model::confirmShrink) {
                    // Confirming the shrink dialog calls confirmShrink under the compare label.
                    // The body shows shrinkFrom as its argument.
                    Text(stringResource(R.string.memoir_rerun_compare))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissShrink) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_rerun_shrink_confirm_title)) },
            text = { Text(stringResource(R.string.memoir_rerun_shrink_confirm_body, state.shrinkFrom)) },
        )
    }
    // A null alertText shows no dialog. The keys "empty_scope" and "offline" get specific
    // messages, and any other non-null key falls back to the generic failure text.
    val errorText = state.alertText?.let { alertKey ->
        when (alertKey) {
            "empty_scope" -> stringResource(R.string.memoir_generation_no_content)
            "offline" -> stringResource(R.string.memoir_generation_offline_needs_network)
            else -> stringResource(R.string.memoir_generation_failed)
        }
    }
    if (errorText != null) {
        // The title is always the generic failure string, even for the empty-scope and offline
        // messages. Confirming and dismissing both call dismissAlert.
        AlertDialog(
            onDismissRequest = model::dismissAlert,
            confirmButton = {
                TextButton(onClick = model::dismissAlert) {
                    Text(stringResource(R.string.memoir_generation_got_it))
                }
            },
            title = { Text(stringResource(R.string.memoir_generation_failed)) },
            text = { Text(errorText) },
        )
    }
    // These dialogs are always composed. Their visibility comes only from the two state flags.
    CaptionCreditsPaywallDialogs(
        showCreditsPaywall = state.showCreditsPaywall,
        onDismissCreditsPaywall = model::dismissPaywall,
        showMembershipSheet = state.showMembershipSheet,
        onDismissMembershipSheet = model::dismissMembership,
        onOpenMembershipSheet = model::openMembership,
    )
}
