/*
 * Maps photos to export inputs, runs the export service, and mirrors its progress, result and
 * errors into the exportPhase of the shared UI state flow; each change is an atomic update copy
 * that keeps the other fields.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * 将照片导出到目标桶，并把进度和结果写入导出阶段。
 * 目标为需要记录的已有媒体桶时，保存其桶 ID 作为已导出的系统相册本地 ID。
 */
internal suspend fun AlbumDetailViewModel.runAlbumExport(
    photos: List<AlbumDetailPhotoItem>,
    target: AlbumExportTarget,
) {
    val phase = _uiState
    try {
        val inputs =
            photos.map { item ->
                AlbumExportPartition.PhotoInput(item.fingerprintId, item.mediaId)
            }
        // Each progress callback sets Running; for example, 3 of 10 copied gives Running(3, 10).
        val summary =
            albumExportService.export(inputs, target) { copied, total ->
                phase.setExportPhase(AlbumExportPhase.Running(copied, total))
            }
        if (AlbumExportTargetSelection.shouldPersistExportedSystemAlbumLocalId(target)) {
            // The cast relies on the predicate accepting only ExistingBucket targets; if the save
            // fails, the generic failure branch runs even though the files were already copied.
            localMetaStore.saveExportedSystemAlbumLocalId(albumId, (target as AlbumExportTarget.ExistingBucket).bucketId)
        }
        phase.setExportPhase(AlbumExportPhase.Done(summary))
    } catch (_: AlbumExportPermissionException) {
        // 权限被拒时同时关闭导出目标面板
        phase.update { s ->
            s.copy(
                exportPhase = AlbumExportPhase.Failed(AlbumsError.Res(AlbumExportCopy.permissionDeniedRes())),
                showExportSheet = false,
            )
        }
    } catch (_: AlbumExportBucketUnavailableException) {
        phase.setExportPhase(
            AlbumExportPhase.Failed(AlbumsError.Res(AlbumExportCopy.targetExistingUnavailableRes())),
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of showing as a generic failure.
        throw e
    } catch (_: Exception) {
        phase.setExportPhase(
            AlbumExportPhase.Failed(AlbumsError.Res(AlbumExportCopy.failedGenericRes())),
        )
    }
}

private fun MutableStateFlow<AlbumDetailUiState>.setExportPhase(phase: AlbumExportPhase) {
    update { s -> s.copy(exportPhase = phase) }
}
