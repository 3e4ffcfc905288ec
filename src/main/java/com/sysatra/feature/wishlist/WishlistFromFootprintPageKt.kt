/*
 * Turns the footprint wizard's current step, saving flag and credit fields into back navigation,
 * button labels and AI credit prompt text, and hands every action to
 * WishlistFromFootprintViewModel. The plain handlers read the step from the Compose State when
 * they are called, so they act on the latest step and not on the one from composition. The
 * @Composable helpers put a Text or a progress spinner straight into the caller's button or dialog
 * slot, so they must run inside composition.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Top-level helpers of the page: the back, continue and generate handlers, the button labels,
// and the text of the AI confirm, spend and recharge prompts.
private fun handleBackClick(
    model: WishlistFromFootprintViewModel,
    onPick: () -> Unit,
    state: State<WishlistFromFootprintUiState>,
) {
    // Pick exits through onPick. NoGps and ConfirmHold return to Pick, Meta returns to the confirm
    // step, and AiPreview applies the draft back. Scanning ignores back, so pressing back mid-scan
    // does nothing. The when is exhaustive, so any new step must be added here.
    when (state.value.step) {
        WishlistFootprintStep.Pick -> onPick()
        WishlistFootprintStep.NoGps,
        WishlistFootprintStep.ConfirmHold,
        -> model.backToPick()
        WishlistFootprintStep.Meta -> model.backToConfirm()
        WishlistFootprintStep.AiPreview -> model.applyDraftBack()
        WishlistFootprintStep.Scanning -> Unit
    }
}

@Composable
private fun footprintBackButtonLabel(state: State<WishlistFromFootprintUiState>) {
    // Pick, Scanning and NoGps show the cancel label, ConfirmHold shows back, and Meta and
    // AiPreview show previous.
    val label =
        when (state.value.step) {
            WishlistFootprintStep.Pick,
            WishlistFootprintStep.Scanning,
            WishlistFootprintStep.NoGps,
            -> androidx.compose.ui.res.stringResource(R.string.wishlist_cancel)
            WishlistFootprintStep.ConfirmHold ->
                androidx.compose.ui.res.stringResource(R.string.wishlist_back)
            WishlistFootprintStep.Meta,
            WishlistFootprintStep.AiPreview,
            ->
                androidx.compose.ui.res.stringResource(R.string.wishlist_footprint_previous)
        }
    Text(label)
}

private fun handleContinueConfirmed(model: WishlistFromFootprintViewModel, context: Context) {
    // Both default-name strings are read from resources here, so the view model gets plain text:
    // the default name first, then its month variant.
    model.continueConfirmed(
        context.getString(R.string.wishlist_footprint_default_name),
        context.getString(R.string.wishlist_footprint_default_name_month),
    )
}

private fun handleCreateFromDraft(model: WishlistFromFootprintViewModel, draftListTitleHint: String) {
    model.createFromDraft(draftListTitleHint)
}

@Composable
private fun generateButtonLabel(state: State<WishlistFromFootprintUiState>) {
    // While saving, an 18dp spinner with a 2dp stroke replaces the label so the button stays
    // small; when not saving, the text matches generateListButtonLabel.
    if (state.value.saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(androidx.compose.ui.res.stringResource(R.string.wishlist_footprint_generate))
    }
}

private fun handleCreateList(model: WishlistFromFootprintViewModel, draftListTitleHint: String) {
    model.createList(draftListTitleHint)
}

@Composable
private fun generateListButtonLabel(state: State<WishlistFromFootprintUiState>) {
    if (state.value.saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(androidx.compose.ui.res.stringResource(R.string.wishlist_footprint_generate))
    }
}

@Composable
private fun aiConfirmTitle(isFreeTrial: Boolean) {
    Text(
        androidx.compose.ui.res.stringResource(
            if (isFreeTrial) {
                R.string.wishlist_ai_confirm_title
            } else {
                R.string.wishlist_ai_spend_title
            },
        ),
    )
}

@Composable
private fun aiSpendMessage(
    isFreeTrial: Boolean,
    credits: Int,
    state: State<WishlistFromFootprintUiState>,
) {
    val text =
        if (isFreeTrial) {
            androidx.compose.ui.res.stringResource(
                R.string.wishlist_ai_free_confirm,
                state.value.creditFreeRemaining,
                5,
            )
        } else {
            val balance = state.value.creditBalance
            // A null balance uses the message without a balance. For example, credits 3 and
            // balance 10 use the balance variant with both numbers.
            if (balance == null) {
                androidx.compose.ui.res.stringResource(R.string.wishlist_ai_spend_message, credits)
            } else {
                androidx.compose.ui.res.stringResource(
                    R.string.wishlist_ai_spend_message_balance,
                    credits,
                    balance,
                )
            }
        }
    Text(text)
}

@Composable
private fun footprintActionButtonOne(model: WishlistFromFootprintViewModel) {
    // Keying remember on model keeps the same lambda across recompositions until the model
    // changes, so TextButton gets a stable onClick.
    val onDismiss = remember(model) { { model.onActionButtonOneDismiss() } }
    TextButton(
        onClick = onDismiss,
        content = { Text(androidx.compose.ui.res.stringResource(R.string.wishlist_cancel)) },
    )
}

@Composable
private fun footprintActionButtonTwo(model: WishlistFromFootprintViewModel) {
    val onConfirm = remember(model) { { model.onActionButtonTwoConfirm() } }
    TextButton(
        onClick = onConfirm,
        content = { Text(androidx.compose.ui.res.stringResource(R.string.wishlist_ai_spend_confirm)) },
    )
}

@Composable
private fun aiInsufficientMessage(
    required: Int?,
    credits: Int,
) {
    val text =
        if (required == null) {
            androidx.compose.ui.res.stringResource(R.string.wishlist_ai_insufficient_unknown, credits)
        } else {
            androidx.compose.ui.res.stringResource(R.string.wishlist_ai_insufficient_message, required, credits)
        }
    Text(text)
}

@Composable
private fun rechargeButton(
    model: WishlistFromFootprintViewModel,
    onOpenPaywall: () -> Unit,
) {
    // The recharge prompt is dismissed before the paywall opens; keying on both inputs rebuilds
    // the lambda when either one changes.
    val onClick = remember(model, onOpenPaywall) { { model.dismissRecharge()
        onOpenPaywall() } }
    TextButton(
        onClick = onClick,
        content = { Text(androidx.compose.ui.res.stringResource(R.string.wishlist_ai_recharge)) },
    )
}
