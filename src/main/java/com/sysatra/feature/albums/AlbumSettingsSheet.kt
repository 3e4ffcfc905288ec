/*
 * Renders a modal bottom sheet for editing an album's title and its upload, original-photo,
 * collaboration and notification policies. The main composable keeps a local draft of the title
 * and policies, seeded from its parameters. Each switch or picker replaces that draft through the
 * with-helpers at the bottom, which build a default group when the incoming one is null. Values
 * are read through nullable-receiver getters that supply defaults, so rows still render when a DTO
 * group is missing. Nothing leaves the sheet until Save, which hands the trimmed title and the
 * draft to the caller; private header, card, row and banner composables supply the shared layout.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumCollaborationPolicyDto
import com.sysatra.core.model.AlbumNotifyPolicyDto
import com.sysatra.core.model.AlbumOriginalPolicyDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.AlbumPoliciesDto
import com.sysatra.core.model.AlbumPrivacyPolicyDto
import com.sysatra.core.model.AlbumUploadPolicyDto

/**
 * Only reports Save and dismiss to the caller; isSaving locks every input, and errorMessage is
 * shown below the form. showTitleCard defaults to canEdit, so viewers without edit rights see no
 * title field unless the caller asks for it. The policy sections are drawn only when canEdit is
 * true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumSettingsSheet(
    albumTitle: String,
    visibility: String,
    policies: AlbumPoliciesDto,
    canEdit: Boolean,
    isSaving: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSave: (title: String, policies: AlbumPoliciesDto) -> Unit,
    onAiRules: (() -> Unit)? = null,
    isRollingAlbum: Boolean = false,
    showTitleCard: Boolean = canEdit
) {
    val sheetState = rememberSysaTraFormSheetState()

    // Keyed on albumTitle, so a new title from the caller discards the local edit and restarts the
    // field from that title; otherwise edits survive recomposition.
    var title by remember(albumTitle) { mutableStateOf(albumTitle) }
    // Keyed the same way: a new policies value from the caller resets every unsaved toggle in the
    // draft.
    var draftPolicies by remember(policies) { mutableStateOf(policies) }

    val trimmedTitle = title.trim()
    // A title change never counts for a rolling album, so there only a policy edit can enable
    // Save. Both sides are trimmed: typing "Trip  " over "Trip" gives trimmedTitle "Trip" and no
    // change.
    val titleChanged = !isRollingAlbum && trimmedTitle != albumTitle.trim()
    // Compared with equals against the incoming policies, so any field the draft has replaced
    // makes this true.
    val policiesChanged = draftPolicies != policies
    // Save needs edit rights, a non-blank title, at least one change and no save in flight. The
    // blank-title check still applies when the title card is hidden.
    val canSave = canEdit && trimmedTitle.isNotEmpty() &&
        (titleChanged || policiesChanged) && !isSaving

    // Visibility is matched ignoring case. Any other value leaves both flags false, which hides
    // the invite row and the family banner.
    val isFamilyAlbum = visibility.equals("family", ignoreCase = true)
    val isFriendsAlbum = visibility.equals("friends", ignoreCase = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background
    ) {
        // The whole form scrolls, so the lower sections stay reachable inside the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SettingsLayout.sheetHorizontal)
                .padding(bottom = SettingsLayout.sheetBottom),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Save sends the trimmed title, not the raw field text, together with the current
            // draft.
            SettingsHeader(
                canEdit = canEdit,
                canSave = canSave,
                isSaving = isSaving,
                onDismiss = onDismiss,
                onSave = { onSave(trimmedTitle, draftPolicies) }
            )

            // The read-only and rolling banners can both appear, read-only first, above the form.
            if (!canEdit) {
                SettingsInfoBanner(stringResource(AlbumSettingsCopy.readOnlyBannerRes()))
            }

            if (isRollingAlbum) {
                SettingsInfoBanner(stringResource(RollingAlbumCopy.settingsInfoRes()))
            }

            if (showTitleCard) {
                SettingsSectionLabel(stringResource(AlbumSettingsCopy.titleLabelRes()))
                SettingsGroupedCard {
                    // Edits store the raw text. Trimming happens only when comparing and saving.
                    // The field is locked while a save runs.
                    BasicTextField(
                        value = title,
                        onValueChange = { title = it },
                        enabled = !isSaving,
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = SysaTraColors.textPrimary),
                        cursorBrush = SolidColor(SysaTraColors.primary),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    )
                }
            }

            // The smart picks entry appears only when the caller supplies a handler, whether or
            // not the viewer can edit.
            onAiRules?.let { openAiRules ->
                SettingsSectionLabel(stringResource(AlbumAIRuleCopy.settingsEntryRes()))
                SettingsGroupedCard {
                    // A click calls onDismiss for this sheet first and then the rules handler.
                    SettingsActionRow(
                        label = stringResource(R.string.albums_smart_picks),
                        enabled = !isSaving,
                        onClick = {
                            onDismiss()
                            openAiRules()
                        }
                    )
                }
            }

            // Every policy section requires edit rights; other viewers see only the banners and
            // the error text.
            if (canEdit) {
                SettingsFormSection(
                    label = stringResource(AlbumSettingsCopy.sectionUploadRes()),
                    footer = stringResource(AlbumSettingsCopy.shareVideoFooterRes())
                ) {
                    // Reads go through the defaulting getters below. Writes go through withUpload,
                    // so a null upload group becomes a default one with only this field changed.
                    SettingsSwitchRow(
                        label = stringResource(AlbumSettingsCopy.wifiOnlyRes()),
                        checked = draftPolicies.upload.wifiOnly(),
                        enabled = !isSaving,
                        onCheckedChange = {
                            draftPolicies = draftPolicies.withUpload { copy(wifiOnly = it) }
                        },
                        showDivider = true
                    )
                    // The picker works on a Boolean: false selects the cover-only label and true
                    // the full-motion label. These are the same two labels the valueLabel chooses
                    // between.
                    SettingsPickerRow(
                        label = stringResource(AlbumSettingsCopy.livePhotoRes()),
                        valueLabel = stringResource(
                            if (draftPolicies.upload.includeLiveMotion()) {
                                AlbumSettingsCopy.liveFullRes()
                            } else {
                                AlbumSettingsCopy.liveCoverOnlyRes()
                            }
                        ),
                        enabled = !isSaving,
                        options = listOf(
                            false to stringResource(AlbumSettingsCopy.liveCoverOnlyRes()),
                            true to stringResource(AlbumSettingsCopy.liveFullRes())
                        ),
                        onSelect = { full ->
                            draftPolicies = draftPolicies.withUpload { copy(includeLiveMotion = full) }
                        },
                        showDivider = true
                    )
                    // Last row in its card, so no divider follows it.
                    SettingsSwitchRow(
                        label = stringResource(AlbumSettingsCopy.shareVideoRes()),
                        checked = draftPolicies.upload.includeVideo(),
                        enabled = !isSaving,
                        onCheckedChange = {
                            draftPolicies = draftPolicies.withUpload { copy(includeVideo = it) }
                        },
                        showDivider = false
                    )
                }

                SettingsFormSection(
                    label = stringResource(AlbumSettingsCopy.sectionOriginalRes()),
                    footer = stringResource(AlbumSettingsCopy.originalAutoApproveFooterRes())
                ) {
                    // The switch is on only when the mode is pre_approved. Toggling it does not
                    // write a literal; modeFor picks the mode string from the album's visibility
                    // and the switch value.
                    SettingsSwitchRow(
                        label = stringResource(AlbumSettingsCopy.originalAutoApproveRes()),
                        checked = draftPolicies.original.isPreApproved(),
                        enabled = !isSaving,
                        onCheckedChange = { approved ->
                            draftPolicies = draftPolicies.withOriginal {
                                // The visibility passed here is the raw parameter, not the
                                // lower-cased comparison used for the flags above.
                                copy(mode = AlbumPoliciesDefaults.OriginalModes.modeFor(visibility, approved))
                            }
                        },
                        showDivider = false
                    )
                }

                SettingsFormSection(
                    label = stringResource(AlbumSettingsCopy.sectionCollaborationRes()),
                    footer = null
                ) {
                    // Locked for family albums, which get the visibility banner further down. The
                    // divider shows only when the friends-only invite row comes after it.
                    SettingsSwitchRow(
                        label = stringResource(AlbumSettingsCopy.showContributorNamesRes()),
                        checked = draftPolicies.privacy.showContributorNames(),
                        enabled = !isSaving && !isFamilyAlbum,
                        onCheckedChange = {
                            draftPolicies = draftPolicies.withPrivacy { copy(showContributorNames = it) }
                        },
                        showDivider = isFriendsAlbum
                    )
                    // Member invites are offered only in friends albums; the setting is stored in
                    // the collaboration group.
                    if (isFriendsAlbum) {
                        SettingsSwitchRow(
                            label = stringResource(AlbumSettingsCopy.membersCanInviteRes()),
                            checked = draftPolicies.collaboration.membersCanInvite(),
                            enabled = !isSaving,
                            onCheckedChange = {
                                draftPolicies = draftPolicies.withCollaboration { copy(membersCanInvite = it) }
                            },
                            showDivider = false
                        )
                    }
                }

                SettingsFormSection(
                    label = stringResource(AlbumSettingsCopy.sectionNotifyRes()),
                    footer = null
                ) {
                    // Options come from notifyAddedOptions, and each one is labelled through
                    // notifyAddedLabelRes, so the menu and the value label share one mapping. A
                    // missing notify group reads as "all".
                    SettingsPickerRow(
                        label = stringResource(AlbumSettingsCopy.notifyAddedRes()),
                        valueLabel = stringResource(
                            AlbumSettingsCopy.notifyAddedLabelRes(draftPolicies.notify.onPhotoAdded())
                        ),
                        enabled = !isSaving,
                        options = AlbumSettingsCopy.notifyAddedOptions.map { value ->
                            value to stringResource(AlbumSettingsCopy.notifyAddedLabelRes(value))
                        },
                        onSelect = { value ->
                            draftPolicies = draftPolicies.withNotify { copy(onPhotoAdded = value) }
                        },
                        showDivider = false
                    )
                }
            }

            // Shown for family albums whether or not the viewer can edit, after all the form
            // sections.
            if (isFamilyAlbum) {
                SettingsInfoBanner(stringResource(AlbumSettingsCopy.familyVisibilityBannerRes()))
            }

            // The caller's error text, when present, is the last item in the sheet.
            errorMessage?.let { message ->
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.error
                )
            }
        }
    }
}

/**
 * Three-slot header spread with SpaceBetween: cancel on the left, the sheet title in the middle,
 * and Save or a spacer on the right.
 */
@Composable
private fun SettingsHeader(
    canEdit: Boolean,
    canSave: Boolean,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel stays usable at all times except during a save.
        SettingsCapsuleButton(
            label = stringResource(AlbumSettingsCopy.cancelRes()),
            enabled = !isSaving,
            filled = false,
            onClick = onDismiss
        )
        Text(
            text = stringResource(AlbumSettingsCopy.sheetTitleRes()),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = SysaTraColors.textPrimary
        )
        if (canEdit) {
            // Enabled by canSave alone, which is already false while saving. So the button
            // disables itself during the request and shows the replay icon as a progress cue.
            SettingsCapsuleButton(
                label = stringResource(AlbumSettingsCopy.saveRes()),
                enabled = canSave,
                filled = true,
                onClick = onSave,
                icon = if (isSaving) {
                    {
                        Icon(
                            imageVector = Icons.Outlined.Replay,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(14.dp),
                            tint = SysaTraColors.primary
                        )
                    }
                } else {
                    null
                }
            )
        } else {
            // Keep the title visually centered when saving is unavailable.
            Spacer(modifier = Modifier.size(64.dp))
        }
    }
}

@Composable
private fun SettingsCapsuleButton(
    label: String,
    enabled: Boolean,
    filled: Boolean,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)? = null
) {
    // The Surface handles both the click and the disabled state. Filled buttons use the surface
    // colour; unfilled ones use the border colour at 45% alpha.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        color = if (filled) {
            SysaTraColors.surface
        } else {
            SysaTraColors.border.copy(alpha = 0.45f)
        }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The optional icon is drawn before the label, spaced 6dp from it.
            icon?.invoke()
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = if (enabled) SysaTraColors.primary else SysaTraColors.textTertiary
            )
        }
    }
}

/**
 * Label, grouped card and optional footer, stacked with 6dp gaps. The footer is drawn only when it
 * is neither null nor blank.
 */
@Composable
private fun SettingsFormSection(
    label: String,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsSectionLabel(label)
        SettingsGroupedCard(content = content)
        if (!footer.isNullOrBlank()) {
            Text(
                text = footer,
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textTertiary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
            )
        }
    }
}

@Composable
private fun SettingsSectionLabel(text: String) {
    // The 16dp start inset lines the label up with the row text inside the cards.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = SysaTraColors.textTertiary,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp)
    )
}

/**
 * Rounded surface that stacks its rows in a Column. Rows draw their own dividers, so the card adds
 * none.
 */
@Composable
private fun SettingsGroupedCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SettingsLayout.rowCorner),
        color = SysaTraColors.surface
    ) {
        Column(content = content)
    }
}

/**
 * The label takes the remaining width through weight, so long text wraps rather than pushing the
 * switch aside. The switch is scaled to 82% to fit the compact rows.
 */
@Composable
private fun SettingsSwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    showDivider: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SettingsLayout.rowHorizontal, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = if (enabled) SysaTraColors.textPrimary else SysaTraColors.textTertiary,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp)
            )
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = settingsSwitchColors(),
                modifier = Modifier.scale(0.82f)
            )
        }
        if (showDivider) {
            SettingsInsetDivider()
        }
    }
}

/**
 * Generic over the option value type. valueLabel is passed in separately from options, so the
 * caller must keep the displayed label in step with the selected value.
 */
@Composable
private fun <T> SettingsPickerRow(
    label: String,
    valueLabel: String,
    enabled: Boolean,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    showDivider: Boolean = true
) {
    // Open state belongs to each row, unkeyed, and is kept apart from the draft policies.
    var expanded by remember { mutableStateOf(false) }
    Column {
        // clickable comes before padding, so the whole padded row is the touch target. Nothing
        // responds when the row is disabled.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { expanded = true }
                .padding(horizontal = SettingsLayout.rowHorizontal, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = if (enabled) SysaTraColors.textPrimary else SysaTraColors.textTertiary
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = valueLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (enabled) SysaTraColors.primary else SysaTraColors.textTertiary
                )
                Icon(
                    imageVector = Icons.Outlined.UnfoldMore,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .size(14.dp),
                    tint = SysaTraColors.textTertiary
                )
                // Placed in the value row so the menu anchors near the current value. Choosing an
                // option reports it and then closes the menu; dismissing closes it without a
                // change.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    options.forEach { (value, optionLabel) ->
                        DropdownMenuItem(
                            text = { Text(optionLabel, style = MaterialTheme.typography.bodyMedium) },
                            onClick = {
                                onSelect(value)
                                expanded = false
                            }
                        )
                    }
                }
            }
        }
        if (showDivider) {
            SettingsInsetDivider()
        }
    }
}

/**
 * A full-width clickable text row; the text colour signals whether it is enabled.
 */
@Composable
private fun SettingsActionRow(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Text(
        text = label,
        style = MaterialTheme.typography.bodyLarge,
        color = if (enabled) SysaTraColors.primary else SysaTraColors.textTertiary,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = SettingsLayout.rowHorizontal, vertical = 14.dp)
    )
}

@Composable
private fun SettingsInsetDivider() {
    // Hairline divider inset 16dp from the start to match the row padding, leaving the card's left
    // edge unbroken.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = SysaTraColors.border.copy(alpha = 0.7f),
        modifier = Modifier.padding(start = 16.dp)
    )
}

@Composable
private fun SettingsInfoBanner(text: String) {
    // Tinted with the accent colour at 12% alpha, with the same corner radius as the cards, so
    // notices match the grouped rows.
    Surface(
        shape = RoundedCornerShape(SettingsLayout.rowCorner),
        color = SysaTraColors.accent.copy(alpha = 0.12f),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(14.dp)
        )
    }
}

/**
 * White thumbs in both states. The track and border use primary when checked and border when
 * unchecked. Disabled tracks fade those colours so locked rows stay readable.
 */
@Composable
private fun settingsSwitchColors(): SwitchColors =
    SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = SysaTraColors.primary,
        checkedBorderColor = SysaTraColors.primary,
        uncheckedThumbColor = Color.White,
        uncheckedTrackColor = SysaTraColors.border,
        uncheckedBorderColor = SysaTraColors.border,
        disabledCheckedTrackColor = SysaTraColors.primary.copy(alpha = 0.4f),
        disabledUncheckedTrackColor = SysaTraColors.border.copy(alpha = 0.6f)
    )

// MARK: - Policy helpers

// Missing policies fall back to their defaults: wifi-only and member invites off, everything else on.
private fun AlbumUploadPolicyDto?.wifiOnly(): Boolean = this?.wifiOnly == true

/**
 * != false turns both a null group and a null field into true; only an explicit false switches
 * live motion off.
 */
private fun AlbumUploadPolicyDto?.includeLiveMotion(): Boolean = this?.includeLiveMotion != false

private fun AlbumUploadPolicyDto?.includeVideo(): Boolean = this?.includeVideo != false

/**
 * Kotlin's equals on a nullable String gives false when the group or its mode is null, so a
 * missing policy reads as not pre-approved. Case is ignored, so "PRE_APPROVED" also counts.
 */
private fun AlbumOriginalPolicyDto?.isPreApproved(): Boolean =
    this?.mode.equals("pre_approved", ignoreCase = true)

private fun AlbumPrivacyPolicyDto?.showContributorNames(): Boolean = this?.showContributorNames != false

private fun AlbumCollaborationPolicyDto?.membersCanInvite(): Boolean = this?.membersCanInvite == true

/**
 * Falls back to "all" when the group or the field is null, matching a key the label lookup must
 * handle.
 */
private fun AlbumNotifyPolicyDto?.onPhotoAdded(): String = this?.onPhotoAdded ?: "all"

/**
 * Replaces a null upload group with a default-constructed one, applies the transform as its
 * receiver, and copies the result into the policies; the other groups are unchanged.
 */
private fun AlbumPoliciesDto.withUpload(
    transform: AlbumUploadPolicyDto.() -> AlbumUploadPolicyDto
) = copy(upload = (upload ?: AlbumUploadPolicyDto()).transform())

/**
 * Works like withUpload, for the original-photo group.
 */
private fun AlbumPoliciesDto.withOriginal(
    transform: AlbumOriginalPolicyDto.() -> AlbumOriginalPolicyDto
) = copy(original = (original ?: AlbumOriginalPolicyDto()).transform())

private fun AlbumPoliciesDto.withPrivacy(
    transform: AlbumPrivacyPolicyDto.() -> AlbumPrivacyPolicyDto
) = copy(privacy = (privacy ?: AlbumPrivacyPolicyDto()).transform())

private fun AlbumPoliciesDto.withCollaboration(
    transform: AlbumCollaborationPolicyDto.() -> AlbumCollaborationPolicyDto
) = copy(collaboration = (collaboration ?: AlbumCollaborationPolicyDto()).transform())

/**
 * Works like withUpload, for the notify group; the other helpers above follow the same pattern.
 */
private fun AlbumPoliciesDto.withNotify(
    transform: AlbumNotifyPolicyDto.() -> AlbumNotifyPolicyDto
) = copy(notify = (notify ?: AlbumNotifyPolicyDto()).transform())

/**
 * Spacing constants shared by the sheet, rows, cards and banners.
 */
private object SettingsLayout {
    val sheetHorizontal = 20.dp
    val sheetBottom = 36.dp
    val rowHorizontal = 16.dp
    val rowCorner = 12.dp
}
