/*
 * Renders the restore-pack purchase screen from RestorePacksViewModel's uiState, which it collects
 * and re-renders on every change. The screen asks for a refresh when it first appears, turns each
 * toast into a snackbar and then clears it. The body shows one of three things: a spinner while
 * loading, an error with a retry button, or the content. The content is a debt banner, a balance
 * card and the 2K and 4K pack lists. Tapping a pack calls selectSku, the bottom bar's button calls
 * purchaseSelected, and BillingPayProgressSheet shows payment progress from payState.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
 * The 4K accent follows the theme's primary color, while the 2K accent is a fixed ARGB literal, so
 * the two balances in the card get distinct colors.
 */
private val Restore4KAccent = SysaTraColors.primary

private val Restore2KAccent = androidx.compose.ui.graphics.Color(0xFF3D6B6E)

/**
 * @see [RestorePacksViewModel]
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RestorePacksScreen(
    onNavigateBack: () -> Unit,
    viewModel: RestorePacksViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen does not consume state updates while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so that the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Resources are read here, during composition, because the toast effect below runs in a
    // coroutine where stringResource cannot be called; billingToastText is given the Resources
    // instead.
    val res = LocalContext.current.resources

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Keyed on the toast value, so a new toast cancels and restarts the effect. showSnackbar
    // suspends until the snackbar is dismissed, so clearToast runs only afterwards. Resetting the
    // toast to null lets an equal toast trigger the effect again later.
    LaunchedEffect(state.toast) {
        val t = state.toast ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(billingToastText(res, t))
        viewModel.clearToast()
    }

    // The sheet is composed outside the Scaffold, in every state, and its visibility is driven
    // only by payState.
    BillingPayProgressSheet(
        state = state.payState,
        onDismiss = viewModel::dismissPaySheet,
        onAction = viewModel::cancelPayWaiting,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.restore_packs_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        bottomBar = {
            if (!state.isLoading && state.error == null) {
                val sel = state.selectedSku
                // The summary is empty when nothing is selected. Example: a selected SKU with
                // count 10 and is2K true formats restore_packs_summary with 10 and the 2K display
                // name. With no selection the empty string makes RestoreCheckoutBar show a spacer
                // instead of the summary.
                val totalTitle =
                    sel?.let {
                        stringResource(
                            R.string.restore_packs_summary,
                            it.count,
                            stringResource(
                                if (it.is2K) {
                                    restore2KDisplayNameRes()
                                } else {
                                    restore4KDisplayNameRes()
                                },
                            ),
                        )
                    } ?: ""
                // The button needs a selection and no visible payment sheet. showProgress mirrors
                // that visibility, so while a payment is shown the button turns into a spinner and
                // cannot start a second purchase.
                RestoreCheckoutBar(
                    summary = totalTitle,
                    priceLabel = state.selectedPriceLabel,
                    enabled = state.selectedSkuId != null && !state.payState.visible,
                    showProgress = state.payState.visible,
                    onCheckout = viewModel::purchaseSelected,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        when {
            // The branch order matters: loading takes priority over error, so an error is shown
            // only once loading has finished.
            state.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
            }

            state.error != null -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = state.error?.let { billingErrorText(it) }.orEmpty(),
                        color = SysaTraColors.textSecondary,
                    )
                    // Retry calls the same refresh as the initial load.
                    TextButton(onClick = viewModel::refresh) {
                        Text(stringResource(R.string.billing_action_retry))
                    }
                }
            }

            else -> {
                // padding(padding) sits before verticalScroll, so the scroll viewport stays inside
                // the Scaffold's insets. The paddings after it belong to the scrolled content. The
                // extra 100dp at the bottom gives the last pack room below it above the checkout
                // bar.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .padding(bottom = 100.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The banner appears only when there are debt lines, and walletNegative is
                    // always passed as true from this screen.
                    if (state.restoreDebtLines.isNotEmpty()) {
                        BillingDebtBanner(
                            debtLines = state.restoreDebtLines,
                            walletNegative = true,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    RestoreBalanceCard(
                        restore2K = state.restore2KLeft,
                        restore4K = state.restore4KLeft,
                    )
                    Spacer(Modifier.height(20.dp))

                    // Each section is left out when its SKU list is empty. Both sections receive
                    // the same selectedSkuId, so there is a single selection across the 2K and 4K
                    // lists, not one per list.
                    if (state.skus2K.isNotEmpty()) {
                        PackBlock(
                            title =
                                stringResource(
                                    R.string.restore_packs_section_2k,
                                    stringResource(restore2KDisplayNameRes()),
                                ),
                            subtitle = stringResource(R.string.restore_packs_section_2k_subtitle),
                            skus = state.skus2K,
                            selectedSkuId = state.selectedSkuId,
                            onSelect = viewModel::selectSku,
                        )
                        Spacer(Modifier.height(20.dp))
                    }
                    // No trailing spacer follows this block because it is the last item in the
                    // column.
                    if (state.skus4K.isNotEmpty()) {
                        PackBlock(
                            title =
                                stringResource(
                                    R.string.restore_packs_section_4k,
                                    stringResource(restore4KDisplayNameRes()),
                                ),
                            subtitle = stringResource(R.string.restore_packs_section_4k_subtitle),
                            skus = state.skus4K,
                            selectedSkuId = state.selectedSkuId,
                            onSelect = viewModel::selectSku,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the remaining 2K and 4K restore counts side by side. The clip and the border use the same
 * rounded shape, so the background corners line up with the outline.
 */
@Composable
private fun RestoreBalanceCard(
    restore2K: Int,
    restore4K: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.surface)
            .border(1.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.md.dp))
            .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.restore_packs_balance_title),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            ) {
            // Both items use weight(1f), so they split the row's width equally around the divider.
            RestoreBalanceItem(
                title = stringResource(restore2KDisplayNameRes()),
                count = restore2K,
                accent = Restore2KAccent,
                modifier = Modifier.weight(1f),
            )
            // The divider is given a fixed 52dp height so its length is set here and does not
            // depend on the row's measured height.
            VerticalDivider(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .height(52.dp),
                color = SysaTraColors.border,
            )
            RestoreBalanceItem(
                title = stringResource(restore4KDisplayNameRes()),
                count = restore4K,
                accent = Restore4KAccent,
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            text = stringResource(R.string.restore_packs_balance_hint),
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            color = SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Draws the title and the count in the accent color and the unit in secondary text. Bottom
 * alignment, together with the unit's 4dp bottom padding, sets the small unit label down beside
 * the larger number.
 */
@Composable
private fun RestoreBalanceItem(
    title: String,
    count: Int,
    accent: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, color = accent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = count.toString(),
                color = accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge.copy(fontSize = 26.sp),
            )
            Text(
                text = stringResource(R.string.restore_packs_photo_unit),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 2.dp, bottom = 4.dp),
            )
        }
    }
}

/**
 * PackBlock has no wrapping layout of its own, so its title, subtitle and list are emitted
 * straight into the caller's Column and stack there.
 */
@Composable
private fun PackBlock(
    title: String,
    subtitle: String,
    skus: List<RestorePackSkuUi>,
    selectedSkuId: String?,
    onSelect: (String) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    Text(
        text = subtitle,
        color = SysaTraColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (sku in skus) {
            // A SKU is selected when its id equals selectedSkuId; a null selectedSkuId therefore
            // matches no row.
            val selected = sku.id == selectedSkuId
            // Modifier order sets the behavior here. clip comes before background and clickable,
            // which confines the fill and the ripple to the rounded shape. The padding comes after
            // clickable, so the whole card, padding included, responds to taps. A selected card
            // gets a thicker, primary-colored border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(SysaTraRadius.md.dp))
                    .background(SysaTraColors.surface)
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) SysaTraColors.primary else SysaTraColors.border,
                        shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    )
                    .clickable { onSelect(sku.id) }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = sku.count.toString(),
                            color = SysaTraColors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium.copy(fontSize = 22.sp),
                        )
                        Text(
                            text = stringResource(R.string.restore_packs_photo_unit),
                            color = SysaTraColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                            modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                        )
                    }
                    // The quality label comes from the SKU's own is2K flag, not from the section
                    // it is listed in.
                    Text(
                        text =
                            stringResource(
                                R.string.restore_packs_sku_photo_restore,
                                stringResource(
                                    if (sku.is2K) {
                                        restore2KDisplayNameRes()
                                    } else {
                                        restore4KDisplayNameRes()
                                    },
                                ),
                            ),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = sku.priceLabel,
                        color = SysaTraColors.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp),
                    )
                    // The unit-price line is shown only when unitPriceYuan is non-null; otherwise
                    // only the price label appears.
                    sku.unitPriceYuan?.let { yuan ->
                        Text(
                            text = stringResource(R.string.restore_packs_unit_price, yuan),
                            color = SysaTraColors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A bottom bar with the summary and the selected price on the left and the checkout button on the
 * right. It draws nothing about the state itself; everything comes in through its parameters.
 */
@Composable
private fun RestoreCheckoutBar(
    summary: String,
    priceLabel: String,
    enabled: Boolean,
    showProgress: Boolean,
    onCheckout: () -> Unit,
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
        // A blank summary, which means no selection, shows a weighted spacer instead. The button
        // stays at the end of the row, and the price label is not shown.
        if (summary.isNotBlank()) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = summary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = priceLabel,
                    color = SysaTraColors.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        Button(
            onClick = onCheckout,
            enabled = enabled,
            shape = RoundedCornerShape(SysaTraRadius.sm.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SysaTraColors.primary,
                contentColor = SysaTraColors.surface,
            ),
        ) {
            // While a payment is in progress the spinner replaces the label inside the same
            // button, so the bar's layout stays in place.
            if (showProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = SysaTraColors.surface,
                )
            } else {
                Text(stringResource(R.string.restore_packs_cta), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
