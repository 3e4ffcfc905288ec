/*
 * Turns API failures into quota-recovery data and renders the wishlist creation and editing UI in
 * Compose bottom sheets and a dialog. WishlistCreatePathSheet switches between a two-option path
 * picker and the footprint page inside one sheet, while a shared saving flag blocks every way of
 * dismissing it. WishlistEditorSheet keeps its own draft state, validates it on save, and only
 * then hands the values to onSave. The same sheet also shows draft and place errors.
 * WishlistQuotaDialog builds its message from a WishlistQuotaRecovery, typically one obtained
 * through wishlistQuotaRecoveryOf, picking text by axis, by over-versus-at-cap and by tier.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.network.ApiException
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistDraftError
import com.sysatra.feature.wishlist.domain.WishlistQuotaAxis
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import com.sysatra.feature.wishlist.domain.wishlistEditIsCreating
import com.sysatra.feature.wishlist.domain.wishlistHighlightedCategory
import com.sysatra.feature.wishlist.domain.wishlistQuotaRecovery

/** Derive a [WishlistQuotaRecovery] from any thrown error, or null. */
fun wishlistQuotaRecoveryOf(error: Throwable): WishlistQuotaRecovery? {
    // Any throwable that is not an ApiException, or one whose payload is null, yields null, so
    // callers can route every error through here and open the quota dialog only on a non-null
    // result.
    val payload = (error as? ApiException)?.payload ?: return null
    // The payload's counts and limits are passed through unchanged; wishlistQuotaRecovery decides
    // which axis applies and whether a recovery exists at all.
    return wishlistQuotaRecovery(
        error = payload.error,
        tier = payload.tier,
        ownedPrivate = payload.ownedPrivateWishlistsCount,
        maxPrivate = payload.maxPrivateWishlists,
        ownedPublic = payload.ownedPublicWishlistsCount,
        maxPublic = payload.maxPublicWishlists,
        followed = payload.followedWishlistsCount,
        maxFollowed = payload.maxFollowedWishlists,
        placeCount = payload.placeCount,
        maxPlaces = payload.maxPlaces,
    )
}

/**
 * How a wishlist comes into being: a sheet offering either a blank wishlist or one
 * generated from footprints ([WishlistFromFootprintPage]). The footprint step is shown
 * inside the same sheet, replacing the path picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistCreatePathSheet(
    step: WishlistCreateStep,
    myMemberId: Int,
    onChooseBlank: () -> Unit,
    onChooseFootprint: () -> Unit,
    onBackToPath: () -> Unit,
    onManualCreate: () -> Unit,
    onCreated: (publicId: String) -> Unit,
    onUpgrade: () -> Unit,
    onManage: (WishlistQuotaManage) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain MutableState rather than a delegated local, so the lambdas below read .value when they
    // run and always see the footprint page's latest lock, without being recreated.
    val isSaving = remember { mutableStateOf(false) }
    // While the footprint page is saving, the sheet can be neither swiped away nor dismissed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue ->
            !(isSaving.value && newValue == SheetValue.Hidden)
        },
    )
    // Covers outside taps and back press, which arrive through onDismissRequest; swipes are vetoed
    // separately by confirmValueChange above.
    val guardedDismiss = remember(onDismiss) { { if (!isSaving.value) onDismiss() } }
    ModalBottomSheet(
        onDismissRequest = guardedDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // Both steps render inside the same ModalBottomSheet, so changing step swaps the content
        // without closing and reopening the sheet.
        when (step) {
            // The path body's back action calls onDismiss directly, which closes the whole flow
            // rather than stepping back.
            WishlistCreateStep.Path -> WishlistCreatePathBody(
                onChooseBlank = onChooseBlank,
                onChooseFootprint = onChooseFootprint,
                onBack = onDismiss,
            )

            // onLockDismiss is the only writer of isSaving, so the page must pass false when
            // saving ends, or the sheet stays undismissable.
            WishlistCreateStep.Footprint -> WishlistFromFootprintPage(
                session = myMemberId,
                onBack = onBackToPath,
                onManualCreate = onManualCreate,
                onCreated = onCreated,
                onUpgrade = onUpgrade,
                onManage = onManage,
                onLockDismiss = { isSaving.value = it },
            )
        }
    }
}

/** Header plus the two creation options. */
@Composable
private fun WishlistCreatePathBody(
    onChooseBlank: () -> Unit,
    onChooseFootprint: () -> Unit,
    onBack: () -> Unit,
) {
    // navigationBarsPadding keeps the last row clear of the system navigation bar, and the extra
    // 16dp adds breathing room below it.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
        // The leading button closes the whole sheet.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("取消") }
            // weight(1f) lets the title take all width left after the button.
            Text(
                stringResource(R.string.wishlist_create_path_title),
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        WishlistCreatePathRow(
            title = stringResource(R.string.wishlist_create_blank),
            subtitle = stringResource(R.string.wishlist_create_blank_hint),
            icon = Icons.Outlined.FormatListBulleted,
            onClick = onChooseBlank,
        )
        WishlistCreatePathRow(
            title = stringResource(R.string.wishlist_create_footprint),
            subtitle = stringResource(R.string.wishlist_create_footprint_hint),
            icon = Icons.Outlined.Route,
            onClick = onChooseFootprint,
        )
    }
}

/**
 * One tappable option row made of an icon, a title with subtitle, and a trailing chevron. The
 * icons carry null content descriptions, so the title and subtitle texts are what describe the
 * option.
 */
@Composable
private fun WishlistCreatePathRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // clickable sits before padding, so the padding area is part of the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = SysaTraColors.primary,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column absorb the free width, pinning the chevron to the
        // trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = SysaTraColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = SysaTraColors.textSecondary, fontSize = 13.sp)
        }
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = SysaTraColors.textTertiary,
        )
    }
}

/**
 * The create/edit wishlist sheet — one body serving both modes. Besides name, description
 * and category chips it carries a "public route" switch.
 *
 * [initialError] / [placeFailure] are rendered below the form.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun WishlistEditorSheet(
    title: String,
    initialName: String,
    initialDescription: String,
    initialCategory: WishlistCategory,
    initialRouteIsPublic: Boolean,
    isSaving: Boolean,
    initialError: WishlistDraftError?,
    placeFailure: String?,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String, category: WishlistCategory, routeIsPublic: Boolean) -> Unit,
) {
    // Swiping the sheet away is vetoed while saving; the latest saving state is read on each check.
    val currentSaving by rememberUpdatedState(isSaving)
    // confirmValueChange is captured once, when the sheet state is first remembered, so it has to
    // read currentSaving rather than the isSaving parameter, which would stay frozen at its first
    // value.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue -> !(currentSaving && newValue == SheetValue.Hidden) },
    )
    // The draft fields are remembered without keys, so the initial* arguments are read only on
    // first composition; later changes to them are ignored while the sheet stays composed.
    var name by remember { mutableStateOf(initialName) }
    var description by remember { mutableStateOf(initialDescription) }
    var category by remember { mutableStateOf(initialCategory) }
    var routeIsPublic by remember { mutableStateOf(initialRouteIsPublic) }
    // Whether the user has tapped a category chip; feeds [wishlistHighlightedCategory].
    var categoryTouched by remember { mutableStateOf(false) }
    // Latest validation failure, starting from [initialError].
    var localError by remember { mutableStateOf(initialError) }

    // The name field takes focus only when creating.
    val isCreate = wishlistEditIsCreating(initialName)
    // Compares wire codes and may return null, in which case no chip is selected and, when
    // creating, the category hint appears below the chips.
    val highlightedCategory = wishlistHighlightedCategory(
        category.wire, initialCategory.wire, isCreate, categoryTouched,
    )
    // Remembered so the same requester survives recomposition and stays attached to the name
    // field.
    val nameFocus = remember { FocusRequester() }

    // Outside taps and back press don't dismiss the sheet while saving.
    val guardedDismiss = remember(isSaving, onDismiss) { { if (!isSaving) onDismiss() } }
    // Back press is blocked in two places while saving: shouldDismissOnBackPress here and
    // guardedDismiss above.
    ModalBottomSheet(
        onDismissRequest = guardedDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = !isSaving,
        ),
    ) {
        // Keyed on isCreate, so focus is requested once on entry and not again on recomposition. The
        // requester is attached to the name field below, in the sheet's own content, so the effect
        // runs there, once that content is composed.
        LaunchedEffect(isCreate) {
            // Runs only in create mode; editing an existing wishlist opens without forcing the
            // keyboard up.
            if (isCreate) nameFocus.requestFocus()
        }
        // Keyed only on onSave, yet it still sees fresh input, because name, description, category
        // and routeIsPublic are delegated state reads evaluated at tap time.
        val requestSave = remember(onSave) {
            {
                // Validation covers the name, the description and the category wire code; the
                // route switch is not part of it.
                val error = validateWishlistDraft(name, description, category.wire)
                // Assigned on every attempt, so a successful save clears a previously shown error
                // by setting it to null.
                localError = error
                // onSave receives the enum category, not its wire code, plus the switch value;
                // nothing is saved when validation fails.
                if (error == null) onSave(name, description, category, routeIsPublic)
            }
        }

        // fillMaxHeight with imePadding shrinks the content above the keyboard, so the weighted
        // scroll area below stays reachable while typing.
        Column(Modifier.fillMaxWidth().fillMaxHeight().navigationBarsPadding().imePadding()) {
            // Header: cancel, title, save.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while saving, because this button calls onDismiss directly and bypasses
                // guardedDismiss.
                TextButton(onClick = onDismiss, enabled = !isSaving) {
                    Text(stringResource(R.string.wishlist_cancel))
                }
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank name disables the button up front; the remaining rules are checked by
                // validateWishlistDraft only when it is tapped.
                TextButton(
                    onClick = requestSave,
                    enabled = !isSaving && name.isNotBlank(),
                ) {
                    // While saving, a spinner replaces the label, so the button keeps its place in
                    // the header.
                    if (isSaving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = SysaTraColors.primary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(R.string.wishlist_save))
                    }
                }
            }
            // Scrollable form; each field sits directly beneath its own label.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The focusRequester modifier is passed through to the OutlinedTextField, which is
                // what LaunchedEffect focuses on entry.
                WishlistLabeledField(
                    label = stringResource(R.string.wishlist_edit_name_label),
                    value = name,
                    onValueChange = { name = it },
                    placeholder = stringResource(R.string.wishlist_edit_name_placeholder),
                    singleLine = true,
                    enabled = !isSaving,
                    modifier = Modifier.focusRequester(nameFocus),
                )
                // Not single-line, so WishlistLabeledField gives it at least two visible lines.
                WishlistLabeledField(
                    label = stringResource(R.string.wishlist_edit_desc_label),
                    value = description,
                    onValueChange = { description = it },
                    placeholder = stringResource(R.string.wishlist_edit_desc_placeholder),
                    singleLine = false,
                    enabled = !isSaving,
                )
                Text(stringResource(R.string.wishlist_category), color = SysaTraColors.textSecondary, fontSize = 13.sp)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips appear in the enum's declaration order.
                    for (option in WishlistCategory.entries) {
                        // Selection follows highlightedCategory rather than category, so in create
                        // mode no chip may look selected even though category already holds a
                        // value.
                        val selected = highlightedCategory == option.wire
                        // RoundedCornerShape(50) means a 50 percent corner radius, which turns
                        // each chip into a pill.
                        val shape = RoundedCornerShape(50)
                        // Modifier order matters: clip precedes background so the fill follows the
                        // pill shape, and clickable precedes padding so the whole chip is
                        // tappable.
                        Text(
                            text = wishlistCategoryLabel(option),
                            modifier = Modifier
                                .clip(shape)
                                .background(if (selected) SysaTraColors.primary else SysaTraColors.surface)
                                .border(1.dp, if (selected) SysaTraColors.primary else SysaTraColors.border, shape)
                                .clickable(enabled = !isSaving) {
                                    // Marking the touch lets wishlistHighlightedCategory highlight
                                    // the chosen chip, including in create mode.
                                    categoryTouched = true
                                    category = option
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (selected) SysaTraColors.surface else SysaTraColors.textPrimary,
                            fontSize = 14.sp,
                        )
                    }
                }
                // Shown only when creating and no chip is highlighted.
                if (isCreate && highlightedCategory == null) {
                    // Prompts the user to pick a category while creating and no chip is
                    // highlighted.
                    Text(
                        text = stringResource(R.string.wishlist_edit_category_hint),
                        color = SysaTraColors.textTertiary,
                        fontSize = 12.sp,
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(R.string.wishlist_edit_route), color = SysaTraColors.textPrimary, fontSize = 16.sp)
                        Text(
                            stringResource(R.string.wishlist_edit_route_hint),
                            color = SysaTraColors.textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                    // Only the local routeIsPublic changes here; the value reaches callers through
                    // onSave.
                    Switch(
                        checked = routeIsPublic,
                        onCheckedChange = { routeIsPublic = it },
                        enabled = !isSaving,
                    )
                }

                (localError ?: initialError)?.let { error ->
                    Text(wishlistDraftErrorText(error), color = SysaTraColors.error)
                }
                // placeFailure arrives from the caller and is shown as given; tapping save never
                // clears it.
                placeFailure?.let { message ->
                    Text(wishlistAddPlaceFailureText(message), color = SysaTraColors.error)
                }
                // Trailing space so the last error text is not flush against the bottom when
                // scrolled to the end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** One labelled text input. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistLabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The label sits 4dp above its field and is not wired into the field's own label slot.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = SysaTraColors.textSecondary, fontSize = 13.sp)
        // The caller's modifier is applied to the text field itself rather than the column, so
        // focus requesters attach to the input.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.fillMaxWidth(),
            enabled = enabled,
            placeholder = { Text(placeholder) },
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 2,
        )
    }
}

/**
 * The quota dialog: a plain-language message with an upgrade action, an optional
 * management action and cancel. Shows nothing when [recovery] is null.
 */
@Composable
fun WishlistQuotaDialog(
    recovery: WishlistQuotaRecovery?,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit,
    onManage: (WishlistQuotaManage) -> Unit,
) {
    // A null recovery renders nothing, so callers can always compose the dialog and just pass null
    // to hide it.
    if (recovery == null) return
    // All actions share one Row in confirmButton, so upgrade, the optional manage action and
    // cancel sit side by side in that order.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.wishlist_quota_title)) },
        text = { Text(wishlistQuotaMessage(recovery)) },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onUpgrade) { Text(stringResource(R.string.wishlist_quota_upgrade)) }
                // The manage button appears only when recovery.manage is non-null; the click
                // lambda is remembered per onManage and target.
                recovery.manage?.let { target ->
                    TextButton(onClick = remember(onManage, target) { { onManage(target) } }) {
                        Text(stringResource(R.string.wishlist_quota_manage))
                    }
                }
                // Cancel invokes the same onDismiss used for outside taps.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.wishlist_cancel)) }
            }
        },
    )
}

/** Plain-language quota message for the structured axis. */
@Composable
private fun wishlistQuotaMessage(recovery: WishlistQuotaRecovery): String {
    // The tier is lowercased before matching, so "Plus" and "plus" map alike; any unrecognised
    // value shows the Free name.
    val tier = wishlistTierName(recovery.tier)
    // Over-limit strings take owned, tier and limit in that order, while at-cap strings take tier,
    // owned and limit, so each format string's placeholders must follow its own order.
    return when (recovery.axis) {
        WishlistQuotaAxis.Private -> if (recovery.over) {
            stringResource(R.string.wishlist_quota_private_over, recovery.owned, tier, recovery.limit)
        } else {
            stringResource(R.string.wishlist_quota_private_at_cap, tier, recovery.owned, recovery.limit)
        }
        WishlistQuotaAxis.Public -> if (recovery.over) {
            stringResource(R.string.wishlist_quota_public_over, recovery.owned, tier, recovery.limit)
        } else {
            stringResource(R.string.wishlist_quota_public_at_cap, tier, recovery.owned, recovery.limit)
        }
        WishlistQuotaAxis.Follow -> if (recovery.over) {
            stringResource(R.string.wishlist_quota_follow_over, recovery.owned, tier, recovery.limit)
        } else {
            stringResource(R.string.wishlist_quota_follow_at_cap, tier, recovery.owned, recovery.limit)
        }
        // The place axis has a single message with no tier and no over-versus-at-cap split; for
        // example owned 50 and limit 50 fill its two placeholders directly.
        WishlistQuotaAxis.Place -> stringResource(R.string.wishlist_quota_place, recovery.owned, recovery.limit)
    }
}

/** A human tier name; unknown tiers fall back to Free (never a raw slug). */
@Composable
private fun wishlistTierName(tier: String): String = when (tier.lowercase()) {
    "plus" -> stringResource(R.string.wishlist_tier_plus)
    "premium" -> stringResource(R.string.wishlist_tier_premium)
    "family" -> stringResource(R.string.wishlist_tier_family)
    else -> stringResource(R.string.wishlist_tier_free)
}
