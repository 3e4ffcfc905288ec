package com.sysatra.feature.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.timeline.PhotoViewerContext
import com.sysatra.feature.timeline.TimelinePhotoViewerCallbacks
import com.sysatra.feature.timeline.TimelinePhotoViewerScreen
import com.sysatra.feature.timeline.TimelineSearchNearbyHandoff

// Full-screen photo viewer shown for the person's photos, with avatar and "not this person" actions.
@Composable
private fun PersonDetailViewerContent(
    model: PersonDetailViewModel,
    personName: String,
    personId: Long,
    title: String,
    onDone: () -> Unit
) {
    // Search-nearby records the coordinates with the handoff first, then closes the viewer, then
    // leaves the screen through onDone. Both labels are resolved here from string resources, the
    // second filled in with personName.
    TimelinePhotoViewerScreen(
        photos = model.toTimelinePhotos(),
        onPreviousPhoto = model::openPreviousPhoto,
        context = PhotoViewerContext.Normal,
        onNextPhoto = model::openNextPhoto,
        callbacks = TimelinePhotoViewerCallbacks(
            onSearchNearby = { latitude, longitude ->
                TimelineSearchNearbyHandoff.request(latitude, longitude)
                model.dismissViewer()
                onDone()
            },
            avatarMenuLabel = stringResource(R.string.people_set_as_avatar),
            onSetAvatar = model::setAvatarFromPhoto,
            notThisPersonLabel = stringResource(R.string.people_viewer_not_this_person, personName),
            onNotThisPerson = model::markNotThisPerson
        ),
        invitedPersonId = personId,
        toolbarTitle = title
    )
}
/**
 * Reading value while composing subscribes the caller, so it recomposes when the state changes.
 */
private fun uiStateOf(state: State<PersonDetailUiState>): PersonDetailUiState = state.value
/**
 * Compose notices only a newly assigned value, so callers pass a whole new set.
 */
private fun setSelectedIds(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setPendingIds(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
