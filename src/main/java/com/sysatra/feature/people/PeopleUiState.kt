package com.sysatra.feature.people

import com.sysatra.core.model.MergeSuggestionDto
import com.sysatra.feature.shared.FamilySharedPersonEntry

/**
 * Every property has a default, so PeopleUiState() is a complete starting state with empty lists
 * and maps, zero counts and every sheet, prompt, drag, toast and viewer closed. Nullable ids and
 * the Boolean flags record which overlay or flow is open. As a data class, it compares field by
 * field, so a copy() with unchanged values equals the original.
 */
data class PeopleUiState(
    val clusters: PeopleClustersState = PeopleClustersState(),
    val namingClusterId: String? = null,
    val findMoreSuggestions: List<FindMoreSuggestion> = emptyList(),
    val selectedFindMoreIds: Set<String> = emptySet(),
    val triageClusterId: String? = null,
    val triagePhotos: List<PersonPhotoItem> = emptyList(),
    val triagePhotosLoading: Boolean = false,
    val saveError: PeopleSaveError? = null,
    // People merging
    val mergeSuggestions: List<MergeSuggestionDto> = emptyList(),
    val mergeInFlightIds: Set<String> = emptySet(),
    val mergePickerSource: MergePickerSource? = null,
    val toast: PeopleToast? = null,
    /** Pending merge undo. */
    val undoState: MergeUndoState? = null,
    /** personClusterId → new face count since last view. */
    val unseenCounts: Map<String, Int> = emptyMap(),
    val hiddenCount: Int = 0,
    val hiddenPeople: List<PersonClusterItem> = emptyList(),
    val showHiddenSheet: Boolean = false,
    /** Family-shared people dismissed from the People grid. */
    val dismissedFamilySharedPeople: List<FamilySharedPersonEntry> = emptyList(),
    val showDismissedFamilySharedSheet: Boolean = false,
    val draggingClusterId: String? = null,
    val dropTargetGroupId: String? = null,
    /** Whether the drag-merge hint is shown. */
    val showDragMergeHint: Boolean = false,
    /** Full-screen photo viewer. */
    val photoViewer: PeoplePhotoViewerState? = null,
    /** Family-shared people strip. */
    val familySharedPeople: List<FamilySharedPersonEntry> = emptyList(),
    /** Non-null when rename prompt is open for this id. */
    val familySharedRenameId: String? = null,
    val familySharedRenameDraft: String = "",
    /** Display name for the Me pill. */
    val meDisplayName: String? = null,
    /** Cluster id for the Me pill. */
    val mePersonId: String? = null,
    /** Long-press preview faces per cluster. */
    val longPressPreviews: Map<String, List<PersonPreviewFace>> = emptyMap(),
)
