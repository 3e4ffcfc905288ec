/*
 * Keeps the whole scan-digitization flow in one StateFlow and moves it between three modes:
 * single-image editing, cropping album-page candidates one at a time, and saved artifacts.
 * routeSingle, applyImported and routeAlbumPage fill either the editor fields or the album batch.
 * confirmAlbumBatch and then startBatchCrop start a loop that confirmBatchArtifact advances by
 * cropping each next candidate from the page image. Bitmaps held in the state are recycled by
 * popToInputSource, endSession and onCleared, and recoverFromStaleSession resets the flow once any
 * of them is already recycled. Generation counters give observers a changed value when the camera
 * or library picker should start again.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class DigitizationFlowViewModel @Inject constructor() : ViewModel() {

    /**
     * Every transition replaces this value with a copy, so collectors of state see each step as
     * one consistent snapshot.
     */
    private val _state = MutableStateFlow(DigitizationFlowState())
    val state = _state.asStateFlow()

    override fun onCleared() {
        // Releases the bitmaps referenced by the last state before the ViewModel is destroyed.
        _state.value.recycleAllBitmaps()
        super.onCleared()
    }

    /**
     * 位图已被释放时清掉残留会话。
     * @return 是否做了恢复。
     */
    fun recoverFromStaleSession(): Boolean {
        val s = _state.value
        // Returns false and leaves the state alone when none of the held bitmaps has been
        // recycled.
        if (!s.hasRecycledBitmaps()) return false
        Log.w(TAG, "digitization session stale: bitmap recycled, resetting flow")
        s.recycleAllBitmaps()
        // The new state keeps only the input source and the two counters. The camera counter goes
        // up by one (for example 4 to 5) so its observers see a change, while the library counter
        // stays the same.
        _state.value = DigitizationFlowState(
            inputSource = s.inputSource,
            cameraResetGeneration = s.cameraResetGeneration + 1,
            libraryPickerRequestGeneration = s.libraryPickerRequestGeneration,
        )
        return true
    }

    fun setProcessing(value: Boolean) {
        _state.update { it.copy(isProcessing = value) }
    }

    fun setInputSource(source: ScanInputSource) {
        _state.update { it.copy(inputSource = source) }
    }

    fun routeSingle(
        source: Bitmap,
        frameCount: Int,
        pixelSize: String?,
        seed: NormalizedQuad = NormalizedQuad.defaultInset(),
        alreadyRectified: Boolean = false,
    ) {
        // 单页编辑来自不透明位图；仅相册整页入口保留页面框上下文。
        _state.update {
            // editorCorners is nulled so the editor starts from seed; when editorCorners is set,
            // as by navigateBackFromSingleSave, it takes the place of the seed as the starting
            // box.
            it.copy(
                albumPageBatch = null,
                pendingBatchCandidates = emptyList(),
                batchCropIndex = 0,
                batchArtifacts = emptyList(),
                editorSource = source,
                editorSeed = seed,
                editorFrameCount = frameCount,
                editorPixelSize = pixelSize,
                editorAlreadyRectified = alreadyRectified,
                editorPageSource = null,
                editorPageQuad = null,
                editorPagePixelSize = null,
                editorCorners = null,
                artifact = null,
            )
        }
    }

    /** 新的导入入口开始后，立刻清掉上一轮的位图和中间产物。 */
    fun prepareImportPipeline() {
        // Only references are dropped here. editorFrameCount, the editorPage* fields and both
        // generation counters keep their values, unlike in popToInputSource.
        _state.update {
            it.copy(
                editorSource = null,
                editorSeed = null,
                editorPixelSize = null,
                editorAlreadyRectified = false,
                editorCorners = null,
                artifact = null,
                albumPageBatch = null,
                pendingBatchCandidates = emptyList(),
                batchCropIndex = 0,
                batchArtifacts = emptyList(),
            )
        }
    }

    fun applyImported(processed: ProcessedScan) {
        routeSingle(
            source = processed.sourceImage,
            frameCount = processed.frameCount,
            pixelSize = processed.pixelSizeDescription,
            seed = processed.seed,
            alreadyRectified = processed.sourceAlreadyRectified,
        )
    }

    /**
     * editorSource is left untouched; only corners, artifact and batch progress are reset, and
     * candidates come later through confirmAlbumBatch.
     */
    fun routeAlbumPage(batch: ScanAlbumPageBatch) {
        _state.update {
            it.copy(
                editorCorners = null,
                artifact = null,
                albumPageBatch = batch,
                pendingBatchCandidates = emptyList(),
                batchCropIndex = 0,
                batchArtifacts = emptyList(),
            )
        }
    }

    /**
     * Replacing the candidates restarts the loop at index 0 with no confirmed artifacts.
     */
    fun confirmAlbumBatch(candidates: List<ScanPageCandidate>) {
        _state.update {
            it.copy(
                pendingBatchCandidates = candidates,
                batchCropIndex = 0,
                batchArtifacts = emptyList(),
            )
        }
    }

    /** 从第一个候选开始逐张裁切编辑。 */
    fun startBatchCrop() {
        val state = _state.value
        // Returns without changes when there is no page batch or the candidate list is empty.
        val page = state.albumPageBatch ?: return
        val candidate = state.pendingBatchCandidates.firstOrNull() ?: return
        // The crop is marked as already rectified, and its size is shown as width×height, for
        // example "800×600". The page image and bounds are kept in editorPage* as context for the
        // crop.
        val cropped = ScanImageProcessor.extractCandidateFromPage(page.pageImage, candidate.normalizedBounds)
        _state.update {
            it.copy(
                editorSource = cropped,
                editorSeed = candidate.seedCorners,
                editorFrameCount = page.frameCount,
                editorPixelSize = "${cropped.width}×${cropped.height}",
                editorAlreadyRectified = true,
                editorPageQuad = candidate.normalizedBounds,
                editorPageSource = page.pageImage,
                editorPagePixelSize = page.pixelSizeDescription,
                editorCorners = null,
            )
        }
    }

    /** 从相册的一张图按整张内容重新开始矫正。 */
    fun treatAsSingleFromAlbumPage() {
        val page = _state.value.albumPageBatch ?: return
        // Batch progress is cleared first, so routeSingle then sees the full page bitmap as an
        // ordinary single image with the default inset seed.
        resetBatchProgress()
        routeSingle(
            source = page.pageImage,
            frameCount = page.frameCount,
            pixelSize = page.pixelSizeDescription,
        )
    }

    /** @return true when all pending candidates are confirmed. */
    fun confirmBatchArtifact(artifact: ScanArtifact): Boolean {
        // Example with 3 candidates, index 1 and one stored artifact: the artifact is appended,
        // nextIndex becomes 2, candidate 2 is cropped, and its corners come from results[2], which
        // is still null. After navigateBackFromBatchSave sets the index to 0, later confirms
        // overwrite results in place, and each next crop reopens with its saved corners.
        val state = _state.value
        var nextIndex = state.batchCropIndex
        val results = state.batchArtifacts.toMutableList()
        if (nextIndex < results.size) {
            results[nextIndex] = artifact
        } else {
            results += artifact
        }
        nextIndex += 1
        // The last confirmation keeps the current crop in the editor and stores its corners. The
        // index ends equal to the candidate count.
        if (nextIndex >= state.pendingBatchCandidates.size) {
            _state.update {
                it.copy(
                    batchCropIndex = nextIndex,
                    batchArtifacts = results,
                    editorCorners = artifact.corners,
                )
            }
            return true
        }
        // Without a page batch, returns false and leaves the state untouched, including the
        // results list.
        val page = state.albumPageBatch ?: return false
        val nextCandidate = state.pendingBatchCandidates[nextIndex]
        val nextCropped = ScanImageProcessor.extractCandidateFromPage(page.pageImage, nextCandidate.normalizedBounds)
        _state.update {
            it.copy(
                batchCropIndex = nextIndex,
                batchArtifacts = results,
                editorSource = nextCropped,
                editorSeed = nextCandidate.seedCorners,
                editorPixelSize = "${nextCropped.width}×${nextCropped.height}",
                editorAlreadyRectified = true,
                editorPageQuad = nextCandidate.normalizedBounds,
                editorPageSource = page.pageImage,
                editorPagePixelSize = page.pixelSizeDescription,
                editorCorners = results.getOrNull(nextIndex)?.corners,
            )
        }
        return false
    }

    fun navigateBackFromSingleSave() {
        // A no-op when no single artifact has been saved.
        val artifact = _state.value.artifact ?: return
        // 退回编辑时沿用已保存的角点作为初始框。
        _state.update {
            it.copy(
                editorCorners = artifact.corners,
            )
        }
    }

    fun navigateBackFromBatchSave() {
        val state = _state.value
        // Both lists must be non-empty. The editor reopens on candidate 0 with its saved corners,
        // and batchArtifacts is kept for the in-place overwrites in confirmBatchArtifact.
        if (state.batchArtifacts.isEmpty() || state.pendingBatchCandidates.isEmpty()) return
        val page = state.albumPageBatch ?: return
        val candidate = state.pendingBatchCandidates[0]
        val artifact = state.batchArtifacts.getOrNull(0)
        val cropped = ScanImageProcessor.extractCandidateFromPage(page.pageImage, candidate.normalizedBounds)
        _state.update {
            it.copy(
                editorSource = cropped,
                editorSeed = candidate.seedCorners,
                editorPixelSize = "${cropped.width}×${cropped.height}",
                editorAlreadyRectified = true,
                editorPageQuad = candidate.normalizedBounds,
                editorPageSource = page.pageImage,
                editorPagePixelSize = page.pixelSizeDescription,
                editorCorners = artifact?.corners,
                batchCropIndex = 0,
                artifact = null,
            )
        }
    }

    fun setArtifact(artifact: ScanArtifact) {
        _state.update {
            // Clearing batchArtifacts ties the saved result to the single-image path; the editor
            // will reopen with this artifact's corners.
            it.copy(
                artifact = artifact,
                editorCorners = artifact.corners,
                batchArtifacts = emptyList(),
            )
        }
    }

    fun selectWorkbenchArtifact(artifact: ScanArtifact) {
        _state.update {
            // Unlike setArtifact, editorCorners and batchArtifacts stay as they are.
            it.copy(
                artifact = artifact,
            )
        }
    }

    /** 等同于 [popToInputSource]。 */
    fun popToCamera() = popToInputSource()

    /** 返回输入源：按当前输入源递增相机或相册选择器的代次。 */
    fun popToInputSource() {
        // Batch fields are cleared in their own update, so collectors may see two emissions.
        resetBatchProgress()
        _state.update { state ->
            state.recycleEditorBitmaps()
            state.copy(
                editorSource = null,
                editorSeed = null,
                editorPixelSize = null,
                editorAlreadyRectified = false,
                editorPageSource = null,
                editorPageQuad = null,
                editorPagePixelSize = null,
                editorCorners = null,
                artifact = null,
                cameraResetGeneration = if (state.inputSource == ScanInputSource.Camera) {
                    state.cameraResetGeneration + 1
                } else {
                    state.cameraResetGeneration
                },
                libraryPickerRequestGeneration = if (state.inputSource == ScanInputSource.PhotoLibrary) {
                    state.libraryPickerRequestGeneration + 1
                } else {
                    state.libraryPickerRequestGeneration
                },
            )
        }
    }

    /** 等同于 [popToInputSource]。 */
    fun popToLibraryImport() = popToInputSource()

    fun resetBatchProgress() {
        _state.update {
            it.copy(
                albumPageBatch = null,
                pendingBatchCandidates = emptyList(),
                batchCropIndex = 0,
                batchArtifacts = emptyList(),
            )
        }
    }

    fun updateAlbumBatch(batch: ScanAlbumPageBatch) {
        _state.update { it.copy(albumPageBatch = batch) }
    }

    fun endSession() {
        // Bitmaps are recycled before the reset. The fresh default state also sets inputSource and
        // both generation counters back to their defaults.
        _state.value.recycleAllBitmaps()
        _state.value = DigitizationFlowState()
    }

    /** 是否有可展示内容或处理中的会话。 */
    fun hasActiveSession(): Boolean {
        val s = _state.value
        // False whenever inputSource is null, even while processing; otherwise it needs
        // displayable content or isProcessing.
        return s.inputSource != null &&
            (s.editorSource.isDisplayable() || s.albumPageBatch.isDisplayable() ||
                s.artifact.isDisplayable() || s.isProcessing)
    }

    companion object {
        const val SCOPE_KEY = "digitization_flow"
        /**
         * Log tag used by recoverFromStaleSession.
         */
        private const val TAG = "ScanPipeline"
    }
}
