/*
 * Builds the membership page from MembershipViewModel's uiState. It refreshes once on entry and
 * shows loading or error placeholders only while no entitlement is known. Otherwise it shows a
 * scrolling page with the current tier, spendable credit, upgrade tiers, period chips, the
 * checkout summary, a cloud usage link and restore packs. Tier and period taps go to the view
 * model, and the tier rows read their prices back from it. The subscribe button starts the
 * purchase, whose progress shows in the pay sheet composed above the scaffold. Toasts appear as
 * snackbars and are cleared once shown.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.feature.common.MembershipCatalog

/**
 * Membership page ("profile_membership"): current plan, tier and period choice, the checkout
 * price and the subscribe button, which runs the purchase through the pay sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipScreen(
    onNavigateBack: () -> Unit,
    onNavigateToCloudStorage: () -> Unit = {},
    onNavigateToRestorePacks: (skuId: String) -> Unit = {},
    viewModel: MembershipViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes after that.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Resources are captured here for the toast effect, which runs in a coroutine and cannot call
    // stringResource.
    val resources = LocalContext.current.resources

    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Keyed on the toast, so each new toast value is shown once. clearToast runs only after
    // showSnackbar returns, when the snackbar is dismissed or times out. If a new toast relaunches
    // the effect while one is showing, clearToast for the old toast does not run.
    LaunchedEffect(state.toast) {
        val toast = state.toast ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(billingToastText(resources, toast))
        viewModel.clearToast()
    }

    // The pay sheet is composed outside the Scaffold, so it sits over every screen state, and it
    // receives the whole pay state.
    BillingPayProgressSheet(
        state = state.payState,
        onDismiss = viewModel::dismissPaySheet,
        onAction = viewModel::cancelPayWaiting,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.membership_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.membership_cd_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        bottomBar = {
            if (!state.loading && state.error == null && !state.maxTierReached) {
                // The button shows only when data has loaded without error and a higher tier
                // exists. It is disabled while the pay sheet is visible or a quote is loading, so
                // taps during payment or a price refresh do nothing.
                Button(
                    onClick = viewModel::purchaseSelectedSubscription,
                    enabled = !state.payState.visible && !state.quoteLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(16.dp),
                ) {
                    // The label is the subscribe text and the checkout display price joined by a
                    // single space.
                    Text("${stringResource(R.string.membership_plan_subscribe_cta)} ${state.checkout.displayPriceYuan}")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        when {
            // These placeholders apply only while no entitlement is loaded. Once one is present, a
            // later reload or error keeps the full content on screen.
            state.loading && state.entitlement == null -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = SysaTraColors.primary) }

            // When both loading and an error are set with no entitlement, the loading branch above
            // wins.
            state.error != null && state.entitlement == null -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.error?.let { billingErrorText(it) }.orEmpty(), color = SysaTraColors.textSecondary)
                // Retry calls the same refresh that runs on entry.
                TextButton(onClick = viewModel::refresh) {
                    Text(stringResource(CloudStorageCopy.retryRes()), color = SysaTraColors.primary)
                }
            }

            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        MembershipCatalog.tierDisplayName(state.currentTier),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // The badge depends on memberMode, not on which tier is named beside it.
                    if (state.memberMode) {
                        Text(stringResource(R.string.membership_current_plan_badge), color = SysaTraColors.primary)
                    }
                }
                // This line shows only when a spendable credit summary exists, with the total
                // appended after the caption.
                state.creditSpendableLabel?.let { summary ->
                    Text(
                        "${stringResource(R.string.membership_caption_balance)} ${summary.spendableTotal}",
                        color = SysaTraColors.textSecondary,
                    )
                }
                // At the top tier, the plan list, period chips and checkout summary are hidden,
                // just as the subscribe button is.
                if (!state.maxTierReached) {
                    Text(stringResource(R.string.membership_section_plans), fontWeight = FontWeight.SemiBold)
                    // Each row is priced for the currently selected period, so changing the period
                    // reprices every row.
                    state.upgradeTiers.forEach { tier ->
                        MembershipTierRow(
                            name = MembershipCatalog.tierDisplayName(tier),
                            price = viewModel.tierPriceYuan(tier, state.selectedPeriod),
                            selected = tier == state.selectedTier,
                            onClick = { viewModel.selectTier(tier) },
                        )
                    }
                    // The chips appear only when more than one period is selectable. The keys
                    // monthly and yearly are both passed to selectPeriod and compared with
                    // selectedPeriod.
                    if (state.multiPeriodSelectable) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf(
                                "monthly" to R.string.membership_billing_period_monthly,
                                "yearly" to R.string.membership_billing_period_yearly,
                            ).forEach { (period, labelRes) ->
                                FilterChip(
                                    selected = state.selectedPeriod == period,
                                    onClick = { viewModel.selectPeriod(period) },
                                    label = { Text(stringResource(labelRes)) },
                                )
                            }
                        }
                    }
                    // The summary reflects the checkout for the current tier and period selection.
                    MembershipCheckoutSummary(state.checkout)
                }
                // Current usage: cloud storage, with the way to manage it.
                Text(stringResource(BillingCopy.membershipSectionUsageRes()), fontWeight = FontWeight.SemiBold)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(BillingCopy.membershipUsageCloudRes()), modifier = Modifier.weight(1f))
                    TextButton(onClick = onNavigateToCloudStorage) {
                        Text(stringResource(BillingCopy.membershipManageCloudRes()), color = SysaTraColors.primary)
                    }
                }
                // Restore packs show only when links exist, and tapping a row passes its skuKey to
                // onNavigateToRestorePacks.
                if (state.restorePackLinks.isNotEmpty()) {
                    Text(stringResource(BillingCopy.membershipSectionRestorePacksRes()), fontWeight = FontWeight.SemiBold)
                    state.restorePackLinks.forEach { pack ->
                        Row(Modifier.fillMaxWidth().clickable { onNavigateToRestorePacks(pack.skuKey) }.padding(vertical = 8.dp)) {
                            Text(pack.packName, modifier = Modifier.weight(1f))
                            Text(pack.priceLabel, color = SysaTraColors.textSecondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A selectable tier card, where a thicker primary border marks the selected tier. Padding is
 * applied after clickable, so the touch area covers the whole padded row.
 */
@Composable
private fun MembershipTierRow(name: String, price: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) SysaTraColors.primary else SysaTraColors.border,
                shape = RoundedCornerShape(SysaTraRadius.md.dp),
            )
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(price, color = SysaTraColors.primary)
    }
}

/** List price, credit deduction and payable amount for an upgrade; otherwise the price alone. */
@Composable
private fun MembershipCheckoutSummary(checkout: MembershipCheckoutUi) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The list price and credit rows appear only when hasCredit is true. The payable row below
        // shows afterCreditPriceYuan either way.
        if (checkout.hasCredit) {
            Row(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.membership_checkout_list_price), modifier = Modifier.weight(1f))
                Text(checkout.originalPriceYuan)
            }
            Row(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.membership_checkout_credit_hint), modifier = Modifier.weight(1f))
                Text(checkout.creditDeductionLabel, color = SysaTraColors.textSecondary)
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.membership_checkout_payable), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(checkout.afterCreditPriceYuan, color = SysaTraColors.primary, fontWeight = FontWeight.Bold)
        }
        // The per-day line appears only when yuanPerDay is set.
        checkout.yuanPerDay?.let { Text(it, color = SysaTraColors.textTertiary, style = MaterialTheme.typography.labelSmall) }
    }
}
