/*
 * Shows a screen for buying point packs. It collects the view model's state, refreshes once on
 * entry, and shows each toast as a snackbar before clearing it. The body shows a spinner while
 * loading, an error with retry, or the content: debt hint, balance card, pack list, discount
 * footnote, optional membership upsell and notes. Tapping a pack calls selectSku. The checkout bar
 * shows only in the content state and calls purchaseSelected. The pay progress sheet, driven by
 * payState, sits outside the Scaffold, and while it is visible the checkout button is disabled and
 * shows a spinner.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * Text colour for the monthly gift value in the balance formula; the wallet value uses the theme's
 * primary text colour instead.
 */
private val GiftGold = Color(0xFF8B6914)

/**
 * Background tint for the gift chip: a different gold at 10% alpha, so the darker GiftGold text
 * stays readable on it.
 */
private val GiftGoldBg = Color(0xFFC9A227).copy(alpha = 0.1f)

/** 充值积分 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RechargeScreen(
    onNavigateBack: () -> Unit,
    onNavigateToMembership: () -> Unit,
    viewModel: RechargeViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop while the screen is not at least
    // started, and the latest value is picked up when it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions; a new host on each pass would drop a snackbar
    // that is already showing.
    val snackbarHostState = remember { SnackbarHostState() }
    // Raw Resources are captured for calls that are not composable, such as the toast text built
    // inside LaunchedEffect and the BillingCopy helpers that take a Resources argument.
    val resources = LocalContext.current.resources

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    // Keyed on the toast value. showSnackbar suspends until the snackbar is dismissed or times
    // out, so clearToast runs only after that. If toast changes first, this coroutine is cancelled
    // and its clearToast call is skipped.
    LaunchedEffect(uiState.toast) {
        // A null toast means there is nothing to show, so the effect ends without touching the
        // snackbar host.
        val toast = uiState.toast ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(billingToastText(resources, toast))
        viewModel.clearToast()
    }

    // Composed on every pass outside the Scaffold. Whether it appears depends only on payState, so
    // it can overlay any of the three body states.
    BillingPayProgressSheet(
        state = uiState.payState,
        onDismiss = viewModel::dismissPaySheet,
        onAction = viewModel::cancelPayWaiting,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.membership_recharge_title)) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.membership_cd_back)) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        bottomBar = {
            if (!uiState.isLoading && uiState.error == null) {
                // Null when no pack is selected. orEmpty turns that into an empty string, and
                // RechargeCheckoutBar then shows a spacer instead of the arrival and price column.
                val arrival = uiState.selectedSku?.let {
                    stringResource(R.string.membership_recharge_arrival, it.totalPoints)
                }.orEmpty()
                // enabled needs a selected id and a hidden pay sheet, so a second purchase cannot
                // start while one is in progress. busy is the same visibility flag, so busy always
                // means disabled here.
                RechargeCheckoutBar(
                    arrival = arrival,
                    priceLabel = uiState.selectedPriceLabel,
                    enabled = uiState.selectedSkuId != null && !uiState.payState.visible,
                    busy = uiState.payState.visible,
                    onClick = viewModel::purchaseSelected,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (uiState.isLoading) {
            // Loading is checked before error, so a stale error stays hidden while a refresh is
            // running.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = SysaTraColors.primary)
            }
        } else if (uiState.error != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // uiState is read through a delegate, so the null check above does not smart-cast
                // error, and the safe call with orEmpty is still needed.
                Text(
                    text = uiState.error?.let { billingErrorText(it) }.orEmpty(),
                    color = SysaTraColors.textSecondary,
                )
                // Retry reuses refresh, the same call the screen makes on entry.
                TextButton(onClick = viewModel::refresh) {
                    Text(stringResource(CloudStorageCopy.retryRes()))
                }
            }
        } else {
            // Scaffold insets are applied outside the scroll, so the list scrolls within the area
            // between the top bar and the checkout bar. The paddings after verticalScroll scroll
            // with the content, and the extra 24dp leaves room below the last note.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .padding(bottom = 24.dp),
            ) {
                // The hint always gets the list. The spacer below is added only when there are
                // lines, so an empty list leaves no gap.
                BillingCreditDebtHint(lines = uiState.creditDebtLines)
                if (uiState.creditDebtLines.isNotEmpty()) {
                    Spacer(modifier = Modifier.size(12.dp))
                }
                // The balance card and its spacer appear only when a summary is present.
                uiState.creditSummary?.let { summary ->
                    RechargeBalanceCard(summary)
                    Spacer(modifier = Modifier.size(16.dp))
                }
                Text(
                    text = stringResource(BillingCopy.rechargePacksHeaderRes()),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                )
                RechargePackList(
                    list = uiState.skus,
                    selectedId = uiState.selectedSkuId,
                    onSelect = viewModel::selectSku,
                )
                // The helper builds the footnote from the discount in basis points and returns
                // null when there is nothing to show, in which case no Text is composed.
                BillingCopy.rechargeTierDiscountFootnote(resources, uiState.discountBps)
                    ?.let { footnote ->
                        Text(
                            text = footnote,
                            style = MaterialTheme.typography.labelSmall,
                            color = SysaTraColors.textTertiary,
                            modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                        )
                    }
                // The upsell and its leading spacer appear together only when the state flag is
                // set.
                if (uiState.showMembershipUpsell) {
                    Spacer(modifier = Modifier.size(16.dp))
                    RechargeMembershipUpsell(onClick = onNavigateToMembership)
                }
                Spacer(modifier = Modifier.size(16.dp))
                RechargeNotes()
            }
        }
    }
}


/**
 * Draws every pack as a row in one bordered, rounded column. A row is highlighted when its id
 * equals selectedId, so a null or unmatched id leaves none highlighted. Taps only report the id
 * through onSelect, and the caller owns the selection. Dividers go only between rows: with three
 * packs, lastIndex is 2 and dividers follow rows 0 and 1.
 */
@Composable
private fun RechargePackList(
    list: List<RechargeSkuUi>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    val resources = LocalContext.current.resources
    val shape = RoundedCornerShape(SysaTraRadius.md.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SysaTraColors.surface)
            .border(1.dp, SysaTraColors.border, shape),
    ) {
        // Clipping before the background and border makes the row highlights follow the rounded
        // corners too.
        list.forEachIndexed { index, ui ->
            val selected = ui.id == selectedId
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selected) SysaTraColors.primary.copy(alpha = 0.06f)
                        else Color.Transparent,
                    )
                    .clickable { onSelect(ui.id) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = BillingCopy.rechargeSkuPointsLabel(resources, ui.totalPoints),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // The weighted spacer takes all free width, pushing the bonus chip and price to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                // The bonus chip is left out when bonusPoints is zero or negative.
                if (ui.bonusPoints > 0) {
                    // The resource id depends on isBestValue, and bonusPoints fills its format
                    // argument.
                    Text(
                        text = stringResource(
                            BillingCopy.rechargeBonusTagRes(ui.isBestValue),
                            ui.bonusPoints,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(SysaTraColors.primarySubtle)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
                Text(
                    text = ui.priceLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textSecondary,
                )
            }
            if (index < list.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = SysaTraColors.border)
            }
        }
    }
}

/**
 * Draws a tappable row that forwards the click to the caller, which the screen wires to
 * onNavigateToMembership.
 */
@Composable
private fun RechargeMembershipUpsell(onClick: () -> Unit) {
    val shape = RoundedCornerShape(SysaTraRadius.md.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SysaTraColors.surface)
            .border(1.dp, SysaTraColors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(BillingCopy.rechargeMembershipUpsellRes()),
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textPrimary,
            modifier = Modifier.weight(1f),
        )
        // The arrow has no content description because the text beside it carries the meaning for
        // screen readers.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = SysaTraColors.textTertiary,
        )
    }
}

/**
 * Shows two fixed notes from BillingCopy, the second in a smaller, lighter style.
 */
@Composable
private fun RechargeNotes() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(BillingCopy.rechargeNoteRes()),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        Text(
            text = stringResource(BillingCopy.rechargePriceNoteRes()),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textTertiary,
        )
    }
}

/**
 * Shows the spendable total from BillingCopy, a breakdown line built from wallet and monthly gift,
 * then a formula of two chips. The chips show the raw toString of each number with no resource
 * formatting. For example, wallet 120 and gift 30 show as "120 + 30" under the composition
 * caption.
 */
@Composable
private fun RechargeBalanceCard(summary: CreditSpendableSummary) {
    val resources = LocalContext.current.resources
    val shape = RoundedCornerShape(SysaTraRadius.md.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SysaTraColors.surface)
            .border(1.dp, SysaTraColors.border, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(BillingCopy.rechargeBalanceCaptionRes()),
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        Text(
            text = BillingCopy.rechargeBalanceTotal(resources, summary.spendableTotal),
            style = MaterialTheme.typography.displaySmall.copy(fontSize = 32.sp),
            fontWeight = FontWeight.Bold,
            color = SysaTraColors.primary,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            text = BillingCopy.rechargeBalanceBreakdown(
                res = resources,
                wallet = summary.walletTotal,
                monthlyGift = summary.monthlyGiftLeft,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The inner box uses the smaller radius and a faint primary tint to set the formula apart
        // from the card.
        val formulaShape = RoundedCornerShape(SysaTraRadius.sm.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .clip(formulaShape)
                .background(SysaTraColors.primary.copy(alpha = 0.05f))
                .border(1.dp, SysaTraColors.primary.copy(alpha = 0.08f), formulaShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.membership_recharge_composition),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The wallet chip keeps gold at its default of false, so it gets a white
                // background and primary text.
                RechargeFormulaPart(
                    value = summary.walletTotal.toString(),
                    label = stringResource(R.string.membership_recharge_wallet),
                )
                Text(
                    text = "+",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = SysaTraColors.textTertiary,
                    modifier = Modifier.padding(horizontal = 10.dp),
                )
                // The gift chip turns on gold for the gift colours defined at the top of the file.
                RechargeFormulaPart(
                    value = summary.monthlyGiftLeft.toString(),
                    label = stringResource(R.string.membership_recharge_gift),
                    gold = true,
                )
            }
        }
    }
}

/**
 * The gold flag switches both the chip background and the value colour. widthIn keeps each chip at
 * least 72dp wide, so short values such as "0" do not shrink the chip.
 */
@Composable
private fun RechargeFormulaPart(
    value: String,
    label: String,
    gold: Boolean = false,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .widthIn(min = 72.dp)
            .clip(RoundedCornerShape(SysaTraRadius.sm.dp))
            .background(if (gold) GiftGoldBg else Color.White)
            .padding(horizontal = 24.dp, vertical = 6.dp),
    ) {
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 18.sp,
                lineHeight = 22.sp,
            ),
            fontWeight = FontWeight.Bold,
            color = if (gold) GiftGold else SysaTraColors.textPrimary,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}


/**
 * Shows the selected pack's arrival text and price next to a purchase button.
 * navigationBarsPadding comes after the background, so the surface colour extends under the system
 * navigation bar while the content sits above it.
 */
@Composable
private fun RechargeCheckoutBar(
    arrival: String,
    priceLabel: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .border(0.5.dp, SysaTraColors.border)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isNotBlank also treats whitespace-only text as missing, and in that case the spacer
        // keeps the button at the end of the row.
        if (arrival.isNotBlank()) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = arrival,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = priceLabel,
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 17.sp),
                    fontWeight = FontWeight.Bold,
                    color = SysaTraColors.primary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(SysaTraRadius.sm.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SysaTraColors.primary,
                contentColor = SysaTraColors.surface,
            ),
        ) {
            // While busy, the label becomes a small spinner. The screen passes enabled as false
            // whenever busy is true, so the spinner always shows on a disabled button.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = SysaTraColors.surface,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = stringResource(R.string.membership_recharge_cta),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
