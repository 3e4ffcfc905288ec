/*
 * Encodes exported bitmaps to JPEG bytes, writes them to the 集合相册 folder through the model's album
 * exporter and records the saved count in state; any failure sets error to save_failed and skips
 * the callback.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.graphics.Bitmap
import android.net.Uri

import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.socialpublish.memoir.domain.MemoirExportSaveNames
import com.sysatra.feature.socialpublish.memoir.export.MemoirLongImageSaveData

import kotlinx.coroutines.flow.update

/** 集合导出图片写入系统相册，成功后更新保存数量并回调。 */
@Suppress("LocalVariableName", "SameParameterValue")
internal suspend fun saveBitmapExport(
  output: List<Bitmap>,
  model: MemoirReaderViewModel,
  callback: (List<Uri>) -> Unit,
) {
  // One timestamp serves the whole batch, so fingerprints differ only by index.
  val sourceMs = System.currentTimeMillis()
  val items = output.mapIndexedNotNull { index, bitmap ->
    val bytes = MemoirLongImageSaveData.make(bitmap) ?: return@mapIndexedNotNull null
    MediaStoreAlbumExporter.JpegExportItem(
      fingerprintId = MemoirExportSaveNames.jpegFingerprint(sourceMs, index),
      jpegBytes = bytes,
    )
  }
  // The exporter is not called when no bitmap encoded.
  if (items.isEmpty()) {
    model._state.update { it.copy(error = "save_failed") }
    return
  }
  val folderResult = model.albumExporter.writeJpegBytesToFolder(items, "集合相册")
  // Images already present count as saved: 2 added plus 1 existing gives 3.
  val count = folderResult.added + folderResult.alreadyExists
  if (count <= 0) {
    model._state.update { it.copy(error = "save_failed") }
    return
  }
  model._state.update { it.copy(savedCount = count, exportKind = it.exportKind) }
  callback(emptyList())
}
