package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import com.sysatra.feature.wishlist.domain.wishlistAiDraftCanCreate
import com.sysatra.feature.wishlist.domain.wishlistFootprintCanContinue
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteClusters

/**
 * Bottom-sheet page for creating a wishlist from photo footprints, running through the steps Pick,
 * Scanning, NoGps, ConfirmHold, AiPreview and Meta. The sheet's dismissal is locked through
 * onLockDismiss.
 */
@Composable
fun WishlistFromFootprintPage(
    session: Int,
    onBack: () -> Unit,
    onManualCreate: () -> Unit,
    onCreated: (String) -> Unit,
    onUpgrade: () -> Unit,
    onManage: (WishlistQuotaManage) -> Unit,
    onLockDismiss: (Boolean) -> Unit,
    model: WishlistFromFootprintViewModel = hiltViewModel(),
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    val unknown = stringResource(R.string.wishlist_footprint_unknown)
    // The route is rebuilt on every recomposition from scanned and injected clusters, unlocated
    // days and confirmed entries. canContinue below is derived from it.
    val route = wishlistFootprintRouteClusters(
        state.scannedClusters,
        state.injectedClusters,
        state.unlocatedDays,
        state.confirmed,
    )
    val canContinue = wishlistFootprintCanContinue(
        route,
        state.confirmed,
        state.ignored,
    )
    val context = LocalContext.current
    // This is resolved here because the model's create calls take the message as a plain string.
    val needPlace = stringResource(R.string.wishlist_footprint_need_place)
    // Keyed on session, so open runs again only when a different session value arrives, not on
    // every recomposition.
    LaunchedEffect(session) {
        model.open(session)
    }
    // Dismissal stays locked while scanning, saving or generating a draft. The effect is keyed on
    // all three values so the lock is re-reported as soon as any one of them changes.
    LaunchedEffect(state.step, state.saving, state.generatingDraft) {
        onLockDismiss(state.step == WishlistFootprintStep.Scanning || state.saving || state.generatingDraft)
    }
    // The id is consumed before onCreated runs. The effect then runs again with the cleared value
    // and does nothing, so one creation is reported only once.
    LaunchedEffect(state.finishedId) {
        state.finishedId?.let {
            model.consumeFinished()
            onCreated(it)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .navigationBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Meta and AiPreview both step back to ConfirmHold, ConfirmHold steps back to
                // Pick, and every other step leaves the page. The button is disabled while a scan,
                // save or draft generation is running.
                TextButton(
                    onClick = {
                        if (state.step == WishlistFootprintStep.Meta) {
                            model.backToHold()
                        } else if (state.step == WishlistFootprintStep.AiPreview) {
                            model.backToHold()
                        } else if (state.step == WishlistFootprintStep.ConfirmHold) {
                            model.backToPick()
                        } else {
                            onBack()
                        }
                    },
                    enabled = !state.saving && !state.generatingDraft && state.step != WishlistFootprintStep.Scanning,
                ) {
                    scanActionLabel(state)
                }
                Text(
                    text = when (state.step) {
                        WishlistFootprintStep.Meta -> stringResource(R.string.wishlist_create)
                        WishlistFootprintStep.AiPreview -> stringResource(R.string.wishlist_ai_preview_title)
                        WishlistFootprintStep.ConfirmHold -> stringResource(R.string.wishlist_footprint_confirm_title)
                        else -> stringResource(R.string.wishlist_create_footprint)
                    },
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // This button takes the context, while the AI bar below calls requestAiDraft
                // without one.
                if (state.step == WishlistFootprintStep.ConfirmHold) {
                    TextButton(
                        onClick = { model.requestAiDraftFromHold(context) },
                        enabled = canContinue,
                    ) {
                        confirmHoldButtonLabel()
                    }
                }
                if (state.step == WishlistFootprintStep.AiPreview) {
                    // Creating from the AI preview needs a draft title and stop count accepted by
                    // wishlistAiDraftCanCreate.
                    val can = wishlistAiDraftCanCreate(state.draft.title, state.draft.stops.size)
                    TextButton(
                        onClick = { model.createFromAi(needPlace) },
                        enabled = can && !state.saving && !state.generatingDraft,
                    ) {
                        scanActionLabel(state)
                    }
                }
                // Creating from Meta needs only a non-blank name and no save in progress.
                if (state.step == WishlistFootprintStep.Meta) {
                    TextButton(
                        onClick = { model.createFromMeta(needPlace) },
                        enabled = !state.saving && state.metaName.isNotBlank(),
                    ) {
                        scanActionLabel(state)
                    }
                }
            }
            // The weighted steps fill the height left under the header row. NoGps and Scanning
            // take only their natural height.
            when (state.step) {
                WishlistFootprintStep.Meta -> WishlistFootprintMeta(
                    state = state,
                    model = model,
                    modifier = Modifier.weight(1f),
                )

                WishlistFootprintStep.AiPreview -> WishlistAiDraftPreview(
                    state = state,
                    model = model,
                    modifier = Modifier.weight(1f),
                )

                WishlistFootprintStep.ConfirmHold -> {
                    WishlistFootprintConfirm(
                        state = state,
                        route = route,
                        model = model,
                        modifier = Modifier.weight(1f),
                    )
                    WishlistFootprintAiBar(
                        enabled = state.hasScan && !state.generatingDraft,
                        onGenerate = { model.requestAiDraft() },
                    )
                }

                WishlistFootprintStep.NoGps -> WishlistFootprintNoGps(
                    onBack = { model.backToPick() },
                    onManualCreate = onManualCreate,
                )

                WishlistFootprintStep.Scanning -> WishlistFootprintScanning()
                WishlistFootprintStep.Pick -> WishlistFootprintPick(
                    state = state,
                    model = model,
                    unknown = unknown,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The picker is drawn after the Column so it sits on top of the step content and covers
        // the whole sheet.
        val picker = state.picker
        if (picker != null) {
            WishlistFootprintPicker(
                current = picker,
                uris = state.uris,
                model = model,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (state.creditConfirm) {
            // The title and text of the dialog differ for a Free credit and any other kind.
            val free = state.creditKind == WishlistDraftCreditKind.Free
            AlertDialog(
                onDismissRequest = { model.dismissCreditConfirm() },
                confirmButton = {
                    TextButton(onClick = { model.confirmCredit() }) {
                        Text(text = stringResource(R.string.wishlist_confirm))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { model.dismissCreditConfirm() }) {
                        Text(text = stringResource(R.string.wishlist_cancel))
                    }
                },
                title = { creditConfirmTitle(free) },
                text = { creditConfirmText(free, state) },
            )
        }
        // Recharge dismisses its dialog before calling onUpgrade, so the dialog is not left open
        // behind the upgrade screen.
        if (state.showRecharge) {
            val creditBalance = state.creditBalance
            AlertDialog(
                onDismissRequest = { model.dismissRecharge() },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.dismissRecharge()
                            onUpgrade()
                        },
                    ) {
                        Text(text = stringResource(R.string.wishlist_recharge))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { model.dismissRecharge() }) {
                        Text(text = stringResource(R.string.wishlist_cancel))
                    }
                },
                title = { rechargeDialogTitle() },
                text = { rechargeDialogText(creditBalance) },
            )
        }
        // This dialog is always composed and is driven by state.quota. Each action clears the
        // quota before passing control on.
        WishlistQuotaDialog(
            quota = state.quota,
            onDismiss = { model.clearQuota() },
            onUpgrade = {
                model.clearQuota()
                onUpgrade()
            },
            onManage = {
                model.clearQuota()
                onManage(it)
            },
        )
    }
}
