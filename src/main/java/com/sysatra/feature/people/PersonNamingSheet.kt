/*
 * Shows a full-screen dialog for naming one face cluster. The user edits a name, can flag the
 * cluster as themselves, can tap suggested similar clusters, and then continues. The name and the
 * switch are local Compose state keyed by the cluster id, so opening a different cluster resets
 * both. Continue hands the trimmed name and the switch value to onSave. Suggestion selection is
 * not held here: selectedIds comes from the caller, and taps only report a cluster id, so the
 * caller must update selectedIds before a row shows as selected. Ignoring goes through a second
 * confirmation dialog, driven by showIgnoreDialog, and onIgnore runs only when that dialog is
 * confirmed.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets
import com.sysatra.feature.socialpublish.ui.dialogBottomSafe
import com.sysatra.feature.socialpublish.ui.socialFullScreenDialogProperties

/**
 * selectionMode only decides whether the choose-existing link is shown. onReviewPhotos is wired to
 * the large avatar, every preview thumbnail and the overflow tile, so any of them opens the same
 * review.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonNamingSheet(
    cluster: PersonClusterItem,
    selectionMode: Boolean,
    suggestions: List<FindMoreSuggestion> = emptyList(),
    selectedIds: Set<String> = emptySet(),
    onSuggestionClick: (String) -> Unit = {},
    onDismiss: () -> Unit,
    onSave: (String, Boolean) -> Unit,
    onIgnore: () -> Unit,
    onMergeIntoExisting: () -> Unit,
    onReviewPhotos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on clusterId, so a new id starts again from effectiveDisplayName, or from
    // "" when that is null. Recompositions with the same id keep the user's edits, even if the
    // cluster's display name changes meanwhile.
    var name by remember(cluster.clusterId) {
        mutableStateOf(cluster.effectiveDisplayName.orEmpty())
    }
    // This always starts off for each cluster id; it is never read from the cluster, so an earlier
    // choice is not shown again.
    var markAsMe by remember(cluster.clusterId) { mutableStateOf(false) }
    // This has no key, unlike the two states above, so an open confirmation survives a change of
    // cluster.
    var showIgnoreDialog by remember { mutableStateOf(false) }
    // Both the enabled state of Continue and the saved value use the trimmed text. For example, "
    // Ana " saves as "Ana", while a field of only spaces leaves Continue disabled.
    val trimmedName = name.trim()
    val canSave = trimmedName.isNotEmpty()
    // When there are no preview URIs, this falls back to the representative URI alone. If that is
    // null too, the list is empty and the thumbnail strip is hidden.
    val previewUris = cluster.previewUris.ifEmpty {
        listOfNotNull(cluster.representativeUri)
    }

    // Dismissing the outer dialog calls onDismiss only; the typed name and the switch value are
    // dropped without calling onSave.
    Dialog(
        onDismissRequest = onDismiss,
        properties = socialFullScreenDialogProperties(),
    ) {
        EnableFullScreenDialogWindowInsets()
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = SysaTraColors.background,
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        TextButton(onClick = onDismiss) {
                            Text(stringResource(R.string.people_naming_close))
                        }
                    },
                    actions = {
                        if (!cluster.isNamed) {
                            TextButton(onClick = { showIgnoreDialog = true }) {
                                Text(stringResource(R.string.people_ignore))
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = SysaTraColors.background,
                    ),
                )
            },
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.background)
                        .imePadding()
                        .dialogBottomSafe()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    // The lambda reads trimmedName and markAsMe from the current composition. Any
                    // edit recomposes, so it always sends the latest values. The imePadding on
                    // this bar keeps the button above the soft keyboard.
                    SysaTraPrimaryButton(
                        onClick = { onSave(trimmedName, markAsMe) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSave,
                    ) {
                        Text(stringResource(R.string.people_continue))
                    }
                }
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The large avatar is a tap target for photo review. It is given the
                // representative URI and face box at the same 160dp as its circle.
                Surface(
                    modifier = Modifier
                        .size(160.dp)
                        .clickable(onClick = onReviewPhotos),
                    shape = CircleShape,
                    color = SysaTraColors.surface,
                ) {
                    FaceCropAvatar(
                        imageUri = cluster.representativeUri,
                        boundingBox = cluster.representativeFaceBox,
                        size = 160.dp,
                    )
                }

                // The strip appears only with two or more preview URIs. With zero or one, only the
                // large avatar shows.
                if (previewUris.size > 1) {
                    Row(
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // At most seven thumbnails are drawn, however many preview URIs the
                        // cluster has.
                        previewUris.take(7).forEach { uri ->
                            AsyncImage(
                                model = uri,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable(onClick = onReviewPhotos),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // The tile is shown when photoCount is larger than the full preview list
                        // size, not the seven drawn. Its label subtracts the drawn count, capped
                        // at 7. For example, 20 photos with 10 previews gives seven thumbnails and
                        // "+13".
                        if (cluster.photoCount > previewUris.size) {
                            Surface(
                                modifier = Modifier
                                    .size(52.dp)
                                    .clickable(onClick = onReviewPhotos),
                                shape = RoundedCornerShape(8.dp),
                                color = SysaTraColors.surface,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(
                                        text = "+${cluster.photoCount - previewUris.size.coerceAtMost(7)}",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = SysaTraColors.textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }

                // The field shows and stores the raw, untrimmed text. Trimming happens only when
                // it is read for saving.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    label = { Text(stringResource(R.string.people_name_label)) },
                    singleLine = true,
                )

                // photoCount is passed as the format argument of the string resource.
                Text(
                    text = stringResource(R.string.people_contains_photos, cluster.photoCount),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )

                // In selection mode, a centred link offers merging into an existing person. It
                // only calls onMergeIntoExisting and never calls onSave.
                if (selectionMode) {
                    Text(
                        text = stringResource(R.string.people_choose_existing),
                        color = SysaTraColors.primary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onMergeIntoExisting)
                            .padding(vertical = 10.dp),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                if (suggestions.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.people_maybe_same_person),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp, bottom = 8.dp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Each row derives its selected look from whether its clusterId is in
                    // selectedIds. A tap only reports the id, so any toggling is the caller's job.
                    suggestions.forEach { suggestion ->
                        val selected = suggestion.clusterId in selectedIds
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = if (selected) SysaTraColors.primarySubtle else SysaTraColors.surface,
                            onClick = {
                                onSuggestionClick(suggestion.clusterId)
                            },
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With no representative URI, the image is skipped. The weighted
                                // text column then takes the freed width.
                                suggestion.representativeUri?.let { uri ->
                                    AsyncImage(
                                        model = uri,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(44.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                Column(Modifier.weight(1f)) {
                                    // photoCount serves both as the plural selector and as the
                                    // value formatted into the text.
                                    Text(
                                        text = pluralStringResource(
                                            R.plurals.people_photo_count_short,
                                            suggestion.photoCount,
                                            suggestion.photoCount,
                                        ),
                                    )
                                    // The similarity is scaled by 100 and truncated by toInt, not
                                    // rounded. For example, 0.876 is shown as 87.
                                    Text(
                                        text = stringResource(
                                            R.string.people_similarity,
                                            (suggestion.similarity * 100).toInt(),
                                        ),
                                        color = SysaTraColors.textSecondary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // The label switches between selected and select using the same
                                // flag that picks the row's background colour.
                                Text(
                                    text = stringResource(
                                        if (selected) R.string.people_selected else R.string.people_select,
                                    ),
                                    color = SysaTraColors.primary,
                                )
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.people_mark_as_me),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = stringResource(R.string.people_mark_as_me_footer),
                            color = SysaTraColors.textTertiary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch only changes local state. Its value reaches the caller only
                    // through onSave.
                    Switch(
                        checked = markAsMe,
                        onCheckedChange = { markAsMe = it },
                    )
                }

                Text(
                    text = stringResource(R.string.people_naming_privacy),
                    modifier = Modifier
                        .padding(top = 16.dp, bottom = 24.dp)
                        .fillMaxWidth(),
                    color = SysaTraColors.textTertiary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The confirmation dialog is composed after the full-screen dialog, not inside it, and shows
    // whenever the flag is true.
    if (showIgnoreDialog) {
        // Dismissing the confirmation clears the flag and calls nothing. The naming sheet stays
        // open underneath.
        Dialog(onDismissRequest = { showIgnoreDialog = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.background, RoundedCornerShape(12.dp))
                    .padding(20.dp),
            ) {
                Text(
                    stringResource(R.string.people_ignore_confirm_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.people_ignore_confirm_body),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel also just clears the flag, so the cluster is left unchanged.
                    OutlinedButton(
                        onClick = { showIgnoreDialog = false },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(stringResource(R.string.people_cancel))
                    }
                    // The flag is cleared before onIgnore runs, so the confirmation closes even if
                    // the caller keeps the naming sheet on screen.
                    SysaTraPrimaryButton(
                        onClick = {
                            showIgnoreDialog = false
                            onIgnore()
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(stringResource(R.string.people_ignore))
                    }
                }
            }
        }
    }
}
