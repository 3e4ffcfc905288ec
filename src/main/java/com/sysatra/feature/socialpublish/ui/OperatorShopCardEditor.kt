/*
 * Shows a modal bottom sheet where an operator edits a ShopCard: business name, a category picked
 * from a grid, a product list capped at 15, and three free-text fields. All edits go into a local
 * copy of the card held in Compose state, and nothing leaves the sheet until one of the two
 * next-step buttons passes that copy to onConfirm. Cancel and dismissing the sheet both call
 * onDismiss with no card, so unconfirmed edits are not handed back. New products are typed into
 * three separate draft fields and appended to the card's list as one ShopProduct.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.ShopCategory
import com.sysatra.feature.socialpublish.domain.ShopProduct

@Composable
fun OperatorShopCardEditorSheet(
    initial: ShopCard,
    onDismiss: () -> Unit,
    onConfirm: (ShopCard) -> Unit,
) {
    // remember has no key, so the card is seeded from initial only on first composition; a
    // different initial passed while the sheet stays shown is not picked up. Every edit replaces
    // card with a copy, which triggers recomposition.
    var card by remember { mutableStateOf(initial) }
    // Drafts for the product being added live outside card, so partial input never reaches
    // onConfirm; all three are cleared after each add.
    var newProductName by remember { mutableStateOf("") }
    var newProductShort by remember { mutableStateOf("") }
    var newProductExtra by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        // verticalScroll comes before padding, so the 20dp sides and 28dp bottom belong to the
        // scrolled content and scroll along with it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.feature_socialpublish_cancel)) }
                // The two weighted spacers split the leftover width evenly, which centres the
                // title between Cancel and the next-step button; with Alignment.Top, the title's
                // 12dp top padding moves it down beside the buttons.
                Spacer(Modifier.weight(1f))
                Text(
                    stringResource(ShopCardEditorCopy.titleRes()),
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Spacer(Modifier.weight(1f))
                // Same action as the primary button at the bottom, so the card can be confirmed
                // without scrolling down.
                TextButton(
                    onClick = { onConfirm(card) },
                ) {
                    Text(stringResource(R.string.feature_socialpublish_next_step), color = SysaTraColors.primary)
                }
            }

            OutlinedTextField(
                value = card.businessName,
                onValueChange = { card = card.copy(businessName = it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(ShopCardEditorCopy.businessNameRes())) },
                singleLine = true,
                colors = socialPublishTextFieldColors(),
            )

            Text(stringResource(ShopCardEditorCopy.categoryRes()), color = SysaTraColors.textSecondary, fontWeight = FontWeight.SemiBold)
            // Categories are laid out four per row; short rows are padded with spacers.
            ShopCategory.entries.chunked(4).forEach { rowItems ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip takes weight 1f; with ten categories, for example, the rows would
                    // hold 4, 4 and 2, and the last row gets two trailing spacers so its chips
                    // keep quarter width.
                    rowItems.forEach { category ->
                        val sel = card.shopCategory == category
                        // Selection is read from shopCategory, while a tap writes
                        // category.rawValue into the card's category field. A selected chip uses
                        // primary at 15% alpha behind primary text, others use border at 35%
                        // alpha.
                        Text(
                            stringResource(category.displayNameRes),
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .background(
                                        if (sel) SysaTraColors.primary.copy(alpha = 0.15f) else SysaTraColors.border.copy(alpha = 0.35f),
                                        RoundedCornerShape(8.dp),
                                    )
                                    .clickable { card = card.copy(category = category.rawValue) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (sel) SysaTraColors.primary else SysaTraColors.textSecondary,
                        )
                    }
                    // A full row gives 4 - 4 = 0, so no spacer is added.
                    repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            Text(stringResource(ShopCardEditorCopy.productsRes()), color = SysaTraColors.textPrimary, fontWeight = FontWeight.SemiBold)
            // Counts against the same limit of 15 checked below, for example "3/15".
            Text(
                text = "${card.products.size}/15",
                color = SysaTraColors.textSecondary,
            )
            card.products.forEach { row ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(row.name, color = SysaTraColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    // The null-or-blank check hides empty descriptions and lets the nullable value
                    // be passed to Text.
                    if (!row.shortDescription.isNullOrBlank()) {
                        Text(row.shortDescription, color = SysaTraColors.textSecondary)
                    }
                    // Removal keeps every product whose id differs, so all products sharing the
                    // tapped row's id are removed together.
                    TextButton(
                        onClick = {
                            card = card.copy(products = card.products.filter { it.id != row.id })
                        },
                    ) {
                        Text(stringResource(R.string.feature_socialpublish_remove_prop), color = SysaTraColors.error)
                    }
                }
            }
            // The add form disappears once the list reaches 15 and returns after a removal; the
            // cap is applied only here, since card.products is listed as given.
            if (card.products.size < 15) {
                OutlinedTextField(
                    value = newProductName,
                    onValueChange = { newProductName = it },
                    placeholder = { Text(stringResource(ShopCardEditorCopy.productNameRes())) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = socialPublishTextFieldColors(),
                )
                OutlinedTextField(
                    value = newProductShort,
                    onValueChange = { newProductShort = it },
                    placeholder = { Text(stringResource(ShopCardEditorCopy.productDescRes())) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = socialPublishTextFieldColors(),
                )
                // The third draft is stored as the product's priceHint.
                OutlinedTextField(
                    value = newProductExtra,
                    onValueChange = { newProductExtra = it },
                    placeholder = { Text(stringResource(ShopCardEditorCopy.productPriceRes())) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = socialPublishTextFieldColors(),
                )
                // Enabled only when the name has non-space text, so a name of only spaces cannot
                // be added. On click each draft is trimmed and a blank description or price
                // becomes null rather than an empty string; for example, name " Latte " with an
                // empty price gives name "Latte" and priceHint null. The product goes to the end
                // of the list, then all three drafts reset for the next item.
                TextButton(
                    enabled = newProductName.trim().isNotEmpty(),
                    onClick = {
                        val name = newProductName.trim()
                        val sd = newProductShort.trim().ifBlank { null }
                        val extra = newProductExtra.trim().ifBlank { null }
                        card =
                            card.copy(
                                products =
                                    card.products +
                                        ShopProduct(
                                            name = name,
                                            shortDescription = sd,
                                            priceHint = extra,
                                        ),
                            )
                        newProductName = ""
                        newProductShort = ""
                        newProductExtra = ""
                    },
                ) {
                    Text(stringResource(R.string.feature_socialpublish_add_prop))
                }
            }

            // This field and the two below have no singleLine, so they accept several lines, and
            // their text is stored untrimmed exactly as typed.
            OutlinedTextField(
                value = card.atmosphere,
                onValueChange = { card = card.copy(atmosphere = it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(ShopCardEditorCopy.atmosphereRes())) },
                colors = socialPublishTextFieldColors(),
            )

            OutlinedTextField(
                value = card.highlights,
                onValueChange = { card = card.copy(highlights = it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(ShopCardEditorCopy.highlightsRes())) },
                colors = socialPublishTextFieldColors(),
            )

            OutlinedTextField(
                value = card.ctaDefault,
                onValueChange = { card = card.copy(ctaDefault = it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(ShopCardEditorCopy.ctaRes())) },
                colors = socialPublishTextFieldColors(),
            )

            Spacer(Modifier.height(8.dp))
            // Confirms with whatever card holds at tap time; text still sitting in the product
            // drafts is not included unless it was added first.
            SysaTraPrimaryButton(
                onClick = { onConfirm(card) },
                heightDp = 48,
            ) {
                Text(stringResource(R.string.feature_socialpublish_next_step))
            }
        }
    }
}
