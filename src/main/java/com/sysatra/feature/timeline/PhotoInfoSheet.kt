/*
 * Shows a modal bottom sheet of details for one timeline photo, driven by the state that
 * PhotoInfoViewModel exposes. For local photos the sheet asks the view model to load, then shows a
 * spinner, a failure line, or sections for people, photo metadata, location and content kind.
 * Shared previews skip the view model and render SharedPhotoInfoContent from the photo's own
 * fields. Three nested sheets are drawn beside the main sheet. Place recognition and people
 * management open from local flags, and person naming opens whenever the view model state holds a
 * naming target. InfoSection, InfoCard and InfoRow supply the shared layout, and InfoRow shows an
 * "unknown" string for null or blank values.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.timeline.place.PlaceKnowledgeEntry
import com.sysatra.feature.timeline.place.PlaceRecognitionSheet

/**
 * Entry point of the info sheet. The caller decides when it is shown and hides it through
 * onDismiss, which runs from the swipe-down dismiss request and from the close button. The cluster
 * parameter is not read in this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoInfoSheet(
    photo: TimelinePhoto,
    cluster: PhotoViewerClusterMode.ActiveCluster?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PhotoInfoViewModel = hiltViewModel(),
) {
    // Every branch below reads this one state object, so a single emission from the view model
    // updates loading, people, metadata and naming together.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // With skipPartiallyExpanded set to false, the sheet can rest at a partial height before it
    // expands fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    var showPeopleSheet by remember { mutableStateOf(false) }
    var showPlaceSheet by remember { mutableStateOf(false) }
    // This is the local copy used by the coordinate row, the place-entry check and the place
    // sheet. Keying remember on photo.id resets it when a different photo is shown, and it also
    // lets a place edit move the coordinates without waiting for the caller.
    var displayPhoto by remember(photo.id) { mutableStateOf(photo) }

    // LaunchedEffect restarts whenever the photo key is no longer equal to the previous one, so a
    // changed photo from the caller replaces the local copy, along with any coordinates set
    // earlier through onPlaceUpdated.
    LaunchedEffect(photo) {
        displayPhoto = photo
    }

    // The load runs only for local photos. Keying on id and the preview flag means recompositions
    // with an equal id do not load again, while switching photos or leaving preview mode does.
    LaunchedEffect(photo.id, photo.isRemoteSharePreview) {
        if (!photo.isRemoteSharePreview) {
            viewModel.load(photo)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close button uses the same onDismiss as the swipe gesture, so the caller
                // handles both the same way.
                TextButton(onClick = onDismiss) { Text("×") }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.timeline_info_title),
                        style = MaterialTheme.typography.titleMedium,
                        color = SysaTraColors.textPrimary,
                    )
                }
                TextButton(onClick = onDismiss, enabled = false) { Text("✓") }
            }

            // Branch order matters here. A shared preview wins even while the view model is
            // loading, and loading wins over the failure message.
            if (photo.isRemoteSharePreview) {
                SharedPhotoInfoContent(photo = photo)
            } else if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.Companion.align(Alignment.Companion.CenterHorizontally).padding(32.dp))
            } else if (state.loadFailed && state.details == null) {
                Text(
                    text = stringResource(R.string.timeline_info_load_failed),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } else {
                // The chip strip is left out when no people are present. The people section below
                // still shows its own empty message in that case.
                if (state.people.isNotEmpty()) {
                    PeopleFaceStrip(
                        people = state.people,
                        onPersonClick = viewModel::openNaming,
                    )
                }

                // This only sets a local flag. The management sheet itself is drawn after
                // ModalBottomSheet, at the end of this function.
                InfoCard {
                    Text(
                        text = stringResource(R.string.timeline_info_manage_people),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SysaTraColors.primary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showPeopleSheet = true }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }

                InfoSection(title = stringResource(R.string.timeline_info_section_people)) {
                    InfoCard {
                        // While a rescan is running, the spinner replaces both the empty message
                        // and the list, so stale rows are hidden.
                        if (state.isRescanning) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                Text(
                                    text = stringResource(R.string.timeline_info_recognizing_faces),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = SysaTraColors.textSecondary,
                                )
                            }
                        } else if (state.people.isEmpty()) {
                            Text(
                                text = stringResource(R.string.timeline_info_no_faces),
                                style = MaterialTheme.typography.bodyMedium,
                                color = SysaTraColors.textSecondary,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            )
                        } else {
                            // A divider goes before every row except the first, so three people
                            // give two dividers.
                            state.people.forEachIndexed { index, item ->
                                if (index > 0) {
                                    HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                                }
                                InfoRow(
                                    label = if (item.isNamed) {
                                        // isNamed is treated as a promise that displayName is
                                        // non-null. The !! throws if a named item has no name.
                                        item.displayName!!
                                    } else {
                                        stringResource(R.string.timeline_info_unnamed)
                                    },
                                    value = if (item.isNamed) {
                                        ""
                                    } else {
                                        stringResource(R.string.timeline_info_name_action)
                                    },
                                    showUnknown = false,
                                    valueColor = if (item.isNamed) {
                                        SysaTraColors.textPrimary
                                    } else {
                                        SysaTraColors.primary
                                    },
                                    modifier = Modifier.clickable { viewModel.openNaming(item) },
                                )
                            }
                        }
                        // Rescanning is offered only for non-video items. The action is disabled
                        // and dimmed while a rescan runs, which blocks a second start from this
                        // row.
                        if (!photo.isVideo) {
                            HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                            Text(
                                text = stringResource(R.string.timeline_info_rescan_faces),
                                style = MaterialTheme.typography.bodyLarge,
                                color = if (state.isRescanning) {
                                    SysaTraColors.textSecondary
                                } else {
                                    SysaTraColors.primary
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !state.isRescanning) {
                                        viewModel.rescanFaces()
                                    }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                            )
                        }
                        // The failure note does not depend on isRescanning, so it can appear under
                        // the spinner until the state clears rescanFailed.
                        if (state.rescanFailed) {
                            Text(
                                text = stringResource(R.string.timeline_info_rescan_faces_failed),
                                style = MaterialTheme.typography.bodySmall,
                                color = SysaTraColors.textSecondary,
                                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                            )
                        }
                    }
                }

                InfoSection(title = stringResource(R.string.timeline_info_section_photo)) {
                    InfoCard {
                        InfoRow(
                            label = stringResource(R.string.timeline_info_taken_at),
                            value = PhotoViewerMetadataFormatter.formatTakenAtDetailed(state.takenAtMillis ?: photo.dateTakenMillis),
                        )
                        InfoRow(
                            label = stringResource(R.string.timeline_info_dimensions),
                            value = if (photo.width > 0 && photo.height > 0) {
                                "${photo.width} × ${photo.height}"
                            } else {
                                null
                            },
                        )
                        InfoRow(
                            label = stringResource(R.string.timeline_info_file_size),
                            value = PhotoViewerMetadataFormatter.formatFileSize(state.details?.fileSizeBytes),
                        )
                        InfoRow(
                            label = stringResource(R.string.timeline_info_device),
                            value = state.details?.cameraModel,
                        )
                        // Unlike the device row, which shows "unknown" when the value is null, the
                        // capture-parameters row is left out entirely when absent.
                        state.details?.captureParameters?.let { params ->
                            InfoRow(
                                label = stringResource(R.string.timeline_info_capture_params),
                                value = params,
                            )
                        }
                    }
                }

                InfoSection(title = stringResource(R.string.timeline_info_section_location)) {
                    InfoCard {
                        InfoRow(
                            label = stringResource(R.string.timeline_info_place),
                            value = state.placeName,
                        )
                        // The coordinates come from displayPhoto, not photo, so a pick in the
                        // place sheet shows up here at once.
                        InfoRow(
                            label = stringResource(R.string.timeline_info_coordinates),
                            value = PhotoViewerMetadataFormatter.coordinateText(displayPhoto.latitude, displayPhoto.longitude),
                        )
                        // Whether the knowledge entry appears depends on the place name, the
                        // current coordinates and whether a saved recognition exists. All three
                        // can change through the place sheet callbacks below.
                        if (PlaceKnowledgeEntry.isVisible(
                                state.placeName,
                                displayPhoto.latitude,
                                displayPhoto.longitude,
                                state.hasSavedRecognition,
                            )
                        ) {
                            HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                            Text(
                                text = stringResource(R.string.timeline_place_view_knowledge),
                                style = MaterialTheme.typography.bodyLarge,
                                color = SysaTraColors.primary,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { showPlaceSheet = true }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                            )
                        }
                    }
                }

                // The kind section appears only when the formatter returns a string resource id
                // for this photo.
                PhotoViewerMetadataFormatter.contentKindLabelForInfoRes(photo)?.let { kindRes ->
                    InfoSection(title = stringResource(R.string.timeline_info_section_kind)) {
                        InfoCard {
                            InfoRow(
                                label = stringResource(R.string.timeline_info_content_type),
                                value = stringResource(kindRes),
                            )
                        }
                    }
                }
            }
        }
    }

    // On dismiss, the view model refreshes the saved-recognition flag so the knowledge-entry check
    // above sees any new save. A place update changes the local copy first and then asks the view
    // model to refresh the location for the new coordinates.
    if (showPlaceSheet) {
        PlaceRecognitionSheet(
            photo = displayPhoto,
            onDismiss = {
                showPlaceSheet = false
                viewModel.refreshSavedRecognition()
            },
            onPlaceUpdated = { lat, lng ->
                displayPhoto = displayPhoto.copy(latitude = lat, longitude = lng)
                viewModel.refreshLocation(lat, lng)
            },
        )
    }

    // The management sheet gets the same people and rescan state as the inline section. canRescan
    // repeats the non-video rule, so both entry points offer rescans for the same photos.
    if (showPeopleSheet) {
        PhotoPeopleManageSheet(
            people = state.people,
            isRescanning = state.isRescanning,
            rescanFailed = state.rescanFailed,
            canRescan = !photo.isVideo,
            onRescan = viewModel::rescanFaces,
            onPersonClick = viewModel::openNaming,
            onDismiss = { showPeopleSheet = false },
        )
    }

    // This sheet is driven by view model state rather than a local flag, so it shows whenever
    // namingPerson is non-null. Any non-null namingNotice is turned into one generic failure
    // message, and the notice itself is never displayed.
    state.namingPerson?.let { target ->
        PersonInfoNamingSheet(
            person = target,
            onDismiss = viewModel::dismissNaming,
            onSave = viewModel::savePersonName,
            errorMessage = if (state.namingNotice != null) {
                stringResource(R.string.timeline_info_naming_failed)
            } else {
                null
            },
        )
    }
}

/**
 * Renders a shared preview using only fields carried on the TimelinePhoto, since the view model is
 * never loaded for these photos.
 */
@Composable
private fun SharedPhotoInfoContent(photo: TimelinePhoto) {
    // Only these two status strings count as recognition still in progress. Any other value,
    // including null, falls through to the "no faces" message when no names are present.
    val tentativeHint = photo.faceTagStatus == "pending" ||
        photo.faceTagStatus == "processing"

    InfoSection(title = stringResource(R.string.timeline_info_section_shared)) {
        InfoCard {
            Text(
                text = stringResource(R.string.timeline_info_shared_provenance),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
    // The dividers here sit between sections, whereas the local layout spaces sections only
    // through InfoSection's top padding.
    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
    InfoSection(title = stringResource(R.string.timeline_info_section_photo)) {
        // These rows are not wrapped in an InfoCard, so they render directly on the sheet
        // background.
        InfoRow(
            label = stringResource(R.string.timeline_info_taken_at),
            value = PhotoViewerMetadataFormatter.formatTakenAtDetailed(photo.dateTakenMillis),
        )
        // A blank contributor name counts as absent, so the contributor row is left out rather
        // than shown as unknown.
        val rawName = photo.contributorDisplayName?.takeIf { it.isNotBlank() }
        if (rawName != null) {
            // Two fixed marker values are swapped for localized labels. Any other string is shown
            // exactly as given.
            val contributorLabel = when (rawName) {
                "__contributor_family__" ->
                    stringResource(R.string.timeline_contributor_family)
                "__contributor_friend__" ->
                    stringResource(R.string.timeline_contributor_friend)
                else -> rawName
            }
            InfoRow(
                label = stringResource(R.string.timeline_info_contributor),
                value = contributorLabel,
            )
        }
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
    InfoSection(title = stringResource(R.string.timeline_info_section_people)) {
        // Names are shown first. Without names, the in-progress hint wins over the "no faces"
        // message.
        if (photo.personDisplayNames.isNotEmpty()) {
            photo.personDisplayNames.forEach { name ->
                Text(
                    text = name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        } else if (tentativeHint) {
            Text(
                text = stringResource(R.string.timeline_info_recognizing_faces),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(vertical = 6.dp),
            )
        } else {
            Text(
                text = stringResource(R.string.timeline_info_no_faces),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
    }
}

/**
 * Shows a horizontal row of tappable name chips, one per person, each passing its item to
 * onPersonClick. A null or blank displayName falls back to the unnamed label, which checks the
 * name itself rather than the isNamed flag used by the list rows.
 */
@Composable
private fun PeopleFaceStrip(
    people: List<PhotoPersonItem>,
    onPersonClick: (PhotoPersonItem) -> Unit,
) {
    // The Row does not scroll, so chips for many people extend past the sheet width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        people.forEach { person ->
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = SysaTraColors.surface,
                modifier = Modifier.clickable { onPersonClick(person) },
            ) {
                Text(
                    text = person.displayName?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.timeline_info_unnamed),
                    style = MaterialTheme.typography.labelLarge,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * A stateless sheet that takes everything from its caller, so it stays in step with the inline
 * people section. With skipPartiallyExpanded set to true, it opens straight to full height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotoPeopleManageSheet(
    people: List<PhotoPersonItem>,
    isRescanning: Boolean,
    rescanFailed: Boolean,
    canRescan: Boolean,
    onRescan: () -> Unit,
    onPersonClick: (PhotoPersonItem) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.timeline_info_manage_people),
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // The rescan button is hidden for videos and disabled while a rescan runs. Its
                // text is dimmed at the same time to match the disabled state.
                if (canRescan) {
                    TextButton(onClick = onRescan, enabled = !isRescanning) {
                        Text(
                            text = stringResource(R.string.timeline_info_rescan_faces),
                            color = if (isRescanning) {
                                SysaTraColors.textSecondary
                            } else {
                                SysaTraColors.primary
                            },
                        )
                    }
                }
            }
            InfoCard {
                // The spinner replaces the list during a rescan, the same precedence as the inline
                // section in PhotoInfoSheet.
                if (isRescanning) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(
                            text = stringResource(R.string.timeline_info_recognizing_faces),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SysaTraColors.textSecondary,
                        )
                    }
                } else if (people.isEmpty()) {
                    Text(
                        text = stringResource(R.string.timeline_info_no_faces),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                } else {
                    // The row layout repeats the inline section: dividers go only between rows,
                    // and named rows have an empty value column. The same !! rule on displayName
                    // applies.
                    people.forEachIndexed { index, person ->
                        if (index > 0) {
                            HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                        }
                        InfoRow(
                            label = if (person.isNamed) {
                                person.displayName!!
                            } else {
                                stringResource(R.string.timeline_info_unnamed)
                            },
                            value = if (person.isNamed) {
                                ""
                            } else {
                                stringResource(R.string.timeline_info_name_action)
                            },
                            showUnknown = false,
                            valueColor = if (person.isNamed) {
                                SysaTraColors.textPrimary
                            } else {
                                SysaTraColors.primary
                            },
                            modifier = Modifier.clickable { onPersonClick(person) },
                        )
                    }
                }
            }
            // The failure note sits outside the card, so it stays visible whatever the card is
            // showing.
            if (rescanFailed) {
                Text(
                    text = stringResource(R.string.timeline_info_rescan_faces_failed),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                )
            }
        }
    }
}

/**
 * Adds top padding and a small secondary-colored title above any content. Repeated sections stack
 * with 16 dp gaps.
 */
@Composable
private fun InfoSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier.padding(top = 16.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        )
        content()
    }
}

/**
 * Wraps content in a full-width rounded surface and stacks the children in a Column, so callers
 * can place several rows and dividers in order.
 */
@Composable
private fun InfoCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
    ) {
        Column { content() }
    }
}

/**
 * Puts a label on the left and a right-aligned value on the right. The value takes the remaining
 * width through weight, so long values wrap inside their column instead of pushing the label out.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    showUnknown: Boolean = true,
    valueColor: Color = SysaTraColors.textPrimary,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textSecondary,
        )
        // A null or blank value becomes the unknown string when showUnknown is true, and an empty
        // string otherwise. For example, " " with the defaults shows "unknown", while "" with
        // showUnknown false shows nothing.
        Text(
            text = value?.takeIf { it.isNotBlank() }
                ?: if (showUnknown) stringResource(R.string.timeline_info_unknown) else "",
            style = MaterialTheme.typography.bodyMedium,
            color = valueColor,
            textAlign = TextAlign.End,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
    }
}
