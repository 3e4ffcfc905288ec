/*
 * An immutable snapshot of the photo info screen: loading and failure flags, loaded details and
 * people, plus the naming and rescan state. Defaults describe a load still in progress.
 */
package com.sysatra.feature.timeline

/**
 * namingNotice and the rescan flags default to no notice and not running.
 */
data class PhotoInfoUiState(
    val isLoading: Boolean = true,
    val details: PhotoAssetDetails? = null,
    val takenAtMillis: Long? = null,
    val placeName: String? = null,
    val people: List<PhotoPersonItem> = emptyList(),
    val loadFailed: Boolean = false,
    /** Person currently being named, if any. */
    val namingPerson: PhotoPersonItem? = null,
    val namingNotice: PhotoInfoNamingNotice? = null,
    val isRescanning: Boolean = false,
    val rescanFailed: Boolean = false,
    val hasSavedRecognition: Boolean = false,
)
