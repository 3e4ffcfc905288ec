package com.sysatra.feature.people

/**
 * Defaults describe the screen before any data arrives: isLoading starts true with no group. For
 * nullable fields like viewerPhotoId, toast and addMoreSheet, null means nothing is open or shown.
 */
data class PersonDetailUiState(
    val group: NamedGroup? = null,
    val photos: List<PersonPhotoItem> = emptyList(),
    val isLoading: Boolean = true,
    val saveError: PeopleSaveError? = null,
    val viewerPhotoId: Long? = null,
    val unseenCount: Int = 0,
    val highlightMediaIds: Set<Long> = emptySet(),
    val locationSummary: PersonLocationKind? = null,
    val showMergePicker: Boolean = false,
    val mergeTargets: List<NamedGroup> = emptyList(),
    val toast: PeopleToast? = null,
    /** When true, the person is shared with the family. */
    val isSharedWithFamily: Boolean = false,
    /** When true, the share-this-person onboarding is shown. */
    val showShareOnboarding: Boolean = false,
    val sortDirection: PhotoTakenSortDirection = PhotoTakenSortDirection.NewestFirst,
    val hasMoveTargets: Boolean = false,
    /** True when this group is the user themself. */
    val isMe: Boolean = false,
    /** Photos offered for bulk removal; null when no such review is open. */
    val bulkRemoveCandidates: List<PersonPhotoItem>? = null,
    val bulkRemoveBusy: Boolean = false,
    /** When non-null, the "add more photos" sheet is open. */
    val addMoreSheet: AddMoreSheetState? = null,
)
