/*
 * Runs a photo-restoration workbench for one scanned artifact. It keeps a list of image versions,
 * sends the selected version to a server-side tool, polls that job, and appends the result as a
 * new version. All screen state sits in one nullable state flow that stays null until load is
 * called, and every mutator does nothing while it is null. runTool launches one coroutine tracked
 * in pollJob, which cancelRunning stops before asking the server to cancel. Saving to the album is
 * separate, with its own busy flag and one-shot notice.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.RestorationJobDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.RestorationCreditsException
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class RestoreWorkbenchViewModel
@Inject
constructor(
    private val repository: SysaTraRepository,
    private val mediaStoreImageSaver: MediaStoreImageSaver,
) : ViewModel() {

    // Null means no artifact has been loaded yet, so every update here either returns early or
    // copies nothing.
    private val _uiState = MutableStateFlow<RestoreWorkbenchUiState?>(null)
    val uiState: StateFlow<RestoreWorkbenchUiState?> = _uiState.asStateFlow()

    private val _saveNotice = MutableStateFlow<DigitizationNotice?>(null)
    val saveNotice: StateFlow<DigitizationNotice?> = _saveNotice.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // Handle to the current tool run's coroutine, kept so that a new run or cancelRunning can stop
    // its polling.
    private var pollJob: Job? = null

    // Resets history to one original version with no base image, tool or job id, so undo has
    // nothing below it and the first tool run sends no parent job.
    fun load(artifact: ScanArtifact) {
        _uiState.value =
            RestoreWorkbenchUiState(
                artifact = artifact,
                versions =
                    listOf(
                        RestoreVersion(
                            image = artifact.masterBitmap(),
                            baseImage = null,
                            tool = null,
                            jobId = null,
                        )
                    ),
                currentIndex = 0,
            )
    }

    fun togglePreserveWarmth(enabled: Boolean) {
        _uiState.update { s -> s?.copy(preserveWarmth = enabled) }
    }

    // The flip is ignored when the state reports that comparison is unavailable.
    fun toggleCompare() {
        _uiState.update { s ->
            if (s == null || !s.canCompare) s else s.copy(showCompare = !s.showCompare)
        }
    }

    fun setCompareRatio(ratio: Float) {
        // Keeps the divider off the edges: for example, 1.2 becomes 0.95 and -0.3 becomes 0.05.
        _uiState.update { s -> s?.copy(compareRatio = ratio.coerceIn(0.05f, 0.95f)) }
    }

    fun selectVersion(index: Int) {
        val cur = _uiState.value ?: return
        // Out-of-range indices and any selection during a run are ignored. Picking a version also
        // hides the compare view.
        if (cur.isRunning || index !in cur.versions.indices) return
        _uiState.update { s -> s?.copy(currentIndex = index, showCompare = false) }
    }

    fun undoLastVersion() {
        val cur = _uiState.value ?: return
        // Drops the newest version, not the selected one, and moves the selection to the new last
        // entry. For example, 3 versions with index 0 selected become 2 versions with index 1
        // selected. The original at index 0 is never removed.
        if (cur.isRunning || cur.versions.size <= 1) return
        val nextVersions = cur.versions.dropLast(1)
        _uiState.update { s ->
            s?.copy(
                versions = nextVersions,
                currentIndex = nextVersions.lastIndex,
                showCompare = false,
            )
        }
    }

    fun runTool(tool: RestoreTool) {
        val cur = _uiState.value ?: return
        if (cur.isRunning) return
        // The tool runs on the selected version, which may be older than the newest. Its job id
        // becomes the parent job below, while the result is still appended at the end of the list.
        val source = cur.currentVersion?.image ?: return

        // Stops any earlier run's polling before the handle is replaced.
        pollJob?.cancel()
        pollJob =
            viewModelScope.launch {
                _uiState.update { s ->
                    s?.copy(
                        runningTool = tool,
                        status = RestoreStatus.Creating(tool),
                        error = null,
                    )
                }
                try {
                    val scanIdStr = cur.artifact.scanIdString
                    // take(8) uses the first eight characters of the scan id, or the whole id if
                    // it is shorter.
                    val displayName = "scan-${scanIdStr.take(8)}-${tool.apiKey}.jpg"
                    val imageBytes = ScanImageProcessor.encodeRestorationJpeg(source)
                    val job =
                        repository.createRestorationToolJob(
                            jpegData = imageBytes,
                            tool = tool.apiKey,
                            scanId = scanIdStr,
                            idempotencyKey = UUID.randomUUID().toString(),
                            parentJobId = cur.currentVersion?.jobId,
                            forceColorize = tool == RestoreTool.COLORIZE,
                            preserveWarmth = cur.preserveWarmth,
                            filename = displayName,
                        )
                    // The server job id is stored so cancelRunning can ask the server to cancel
                    // it.
                    _uiState.update { s -> s?.copy(runningJobId = job.id, creditCharged = true) }

                    // Poll every 2 seconds until the job reaches a terminal state.
                    var polled = job
                    // If the created job is already terminal, no delay or poll happens. Otherwise
                    // the shown status is refreshed after each two-second poll.
                    while (isActive && !polled.isTerminal) {
                        delay(2000)
                        polled = repository.getRestorationJob(job.id)
                        _uiState.update { it?.copy(status = statusFromJob(polled)) }
                    }
                    // A cancelled run skips applying any result.
                    if (!isActive) return@launch

                    // A terminal status other than succeeded or failed clears the running fields
                    // without setting an error.
                    when (polled.status) {
                        "succeeded" -> {
                            val finalPath = polled.artifactPath("final")
                            if (finalPath == null) {
                                fail(RestoreError.MissingFinal)
                                return@launch
                            }
                            val bytes = repository.downloadRestorationArtifact(finalPath)
                            // decodeByteArray returns null for bytes it cannot decode, and that
                            // case is reported as DecodeFailed.
                            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            val bitmap: Bitmap = decoded ?: run {
                                fail(RestoreError.DecodeFailed)
                                return@launch
                            }
                            _uiState.update { s ->
                                s?.let {
                                    // The version the tool ran on is kept as the base image, so
                                    // the new result can be compared against it.
                                    val base = source
                                    val nextVersions =
                                        it.versions +
                                            RestoreVersion(
                                                image = bitmap,
                                                baseImage = base,
                                                tool = tool,
                                                jobId = polled.id,
                                            )
                                    // The new version is selected and the compare view opened at
                                    // once.
                                    it.copy(
                                        versions = nextVersions,
                                        currentIndex = nextVersions.lastIndex,
                                        runningTool = null,
                                        runningJobId = null,
                                        creditCharged = true,
                                        status = RestoreStatus.Done(tool),
                                        error = null,
                                        showCompare = true,
                                    )
                                }
                            }
                        }
                        "failed" -> fail(RestoreError.ServerFailed)
                        else -> {
                            _uiState.update {
                                it?.copy(runningTool = null, runningJobId = null, status = null)
                            }
                        }
                    }
                } catch (_: RestorationCreditsException) {
                    // Credit errors are checked before the broader ApiException and Exception
                    // handlers, so they map to CreditsInsufficient.
                    fail(RestoreError.CreditsInsufficient)
                } catch (_: ApiException) {
                    fail(RestoreError.Generic)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling pollJob ends the coroutine instead of being
                    // caught below and shown as a Generic error.
                    throw e
                } catch (_: Exception) {
                    fail(RestoreError.Generic)
                }
            }
    }

    // Clears the running state locally at once. The server cancel runs in its own coroutine, and
    // runCatching discards any failure from it.
    fun cancelRunning() {
        val cur = _uiState.value ?: return
        val jobId = cur.runningJobId
        pollJob?.cancel()
        if (jobId != null) {
            viewModelScope.launch {
                runCatching { repository.cancelRestorationJob(jobId) }
            }
        }
        _uiState.update { s ->
            s?.copy(
                runningTool = null,
                runningJobId = null,
                status = RestoreStatus.Cancelled,
                error = null,
            )
        }
    }

    fun saveCurrentVersion() {
        val cur = _uiState.value ?: return
        val source = cur.currentVersion?.image ?: return
        if (cur.isRunning) return
        viewModelScope.launch {
            _isSaving.value = true
            try {
                // The album copy is encoded at quality 95 with encodeJpeg, not with the encoder
                // used for tool uploads.
                val bytes = ScanImageProcessor.encodeJpeg(source, quality = 95)
                mediaStoreImageSaver
                    .saveScanMaster(bytes, "${cur.artifact.scanIdString}_restore")
                    .fold(
                        onSuccess = {
                            _saveNotice.value =
                                DigitizationNotice.Res(R.string.digit_workbench_saved_to_album)
                        },
                        onFailure = {
                            _saveNotice.value =
                                DigitizationNotice.Res(R.string.digit_workbench_save_failed)
                        },
                    )
            } finally {
                // Runs even if encoding throws or the coroutine is cancelled, so the saving flag
                // cannot stay stuck on.
                _isSaving.value = false
            }
        }
    }

    fun clearSaveMessage() {
        _saveNotice.value = null
    }

    fun clearError() {
        _uiState.update { s -> s?.copy(error = null) }
    }

    // Shared by every error path. It clears the running tool, job id and status together so the
    // state no longer reports a run in progress.
    private fun fail(error: RestoreError) {
        _uiState.update { s ->
            s?.copy(runningTool = null, runningJobId = null, status = null, error = error)
        }
    }

    // "succeeded" maps to Downloading because the final artifact still has to be fetched. Unknown
    // statuses are shown as processing.
    private fun statusFromJob(job: RestorationJobDto): RestoreStatus =
        when (job.status) {
            "running" -> RestoreStatus.Processing(job.currentStep)
            "succeeded" -> RestoreStatus.Downloading
            "queued" -> RestoreStatus.Queued(job.currentStep)
            else -> RestoreStatus.Processing(job.currentStep)
        }
}
