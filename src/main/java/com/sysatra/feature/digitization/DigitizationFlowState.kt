/*
 * Holds one immutable snapshot of the digitization flow: the input source, the editor's images,
 * quads and size labels, the produced artifact, and a batch of page candidates cropped one at a
 * time by index. Derived properties pick string resources by whether the input came from the photo
 * library, and select the candidate at the current crop index.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap

data class DigitizationFlowState(
    val inputSource: ScanInputSource? = null,
    val editorSource: Bitmap? = null,
    val editorSeed: NormalizedQuad? = null,
    val editorFrameCount: Int = 1,
    val editorPixelSize: String? = null,
    val editorAlreadyRectified: Boolean = false,
    val editorPageSource: Bitmap? = null,
    val editorPageQuad: NormalizedQuad? = null,
    val editorPagePixelSize: String? = null,
    val editorCorners: NormalizedQuad? = null,
    val artifact: ScanArtifact? = null,
    val albumPageBatch: ScanAlbumPageBatch? = null,
    val pendingBatchCandidates: List<ScanPageCandidate> = emptyList(),
    val batchCropIndex: Int = 0,
    val batchArtifacts: List<ScanArtifact> = emptyList(),
    val isProcessing: Boolean = false,
    val cameraResetGeneration: Int = 0,
    val libraryPickerRequestGeneration: Int = 0,
) {
    /**
     * Gives null when batchCropIndex is out of range, e.g. index 2 with two candidates, because
     * getOrNull checks bounds instead of throwing.
     */
    val currentBatchCandidate: ScanPageCandidate?
        get() = pendingBatchCandidates.getOrNull(batchCropIndex)

    /**
     * Any source other than PhotoLibrary, including a null source, gets the reshoot label; the
     * three title properties below follow the same rule.
     */
    val retakeButtonTitleRes: Int
        get() = if (inputSource == ScanInputSource.PhotoLibrary) {
            DigitizationStrings.albumPageReselectRes()
        } else {
            DigitizationStrings.albumPageReshootRes()
        }

    val cropRetakeButtonTitleRes: Int
        get() = if (inputSource == ScanInputSource.PhotoLibrary) {
            DigitizationStrings.cropReselectRes()
        } else {
            DigitizationStrings.cropReshootRes()
        }

    val cropNavigationTitleRes: Int
        get() = if (inputSource == ScanInputSource.PhotoLibrary) {
            DigitizationStrings.cropTitleImportRes()
        } else {
            DigitizationStrings.cropTitleRes()
        }

    val cropDoneButtonTitleRes: Int
        get() = if (inputSource == ScanInputSource.PhotoLibrary) {
            DigitizationStrings.cropDoneImportRes()
        } else {
            DigitizationStrings.cropDoneScanRes()
        }

    // Only a batch of more than one artifact that contains [current] is returned; otherwise empty.
    fun workbenchBatchArtifacts(current: ScanArtifact): List<ScanArtifact> =
        if (batchArtifacts.size > 1 && batchArtifacts.any { it.id == current.id }) {
            // Membership is checked by id, so a copy of current with other fields changed still
            // matches.
            batchArtifacts
        } else {
            emptyList()
        }
}
