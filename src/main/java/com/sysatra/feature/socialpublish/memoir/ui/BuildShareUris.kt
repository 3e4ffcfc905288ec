/*
 * Encodes each bitmap, writes it as a JPEG file in the cache directory and returns FileProvider
 * content URIs for sharing; bitmaps that fail to encode are dropped, so the list can be shorter
 * than the input.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import com.sysatra.feature.socialpublish.memoir.export.MemoirLongImageSaveData

import java.io.File

/** 集合导出图片写入缓存目录并生成分享 URI。 */
@Suppress("LocalVariableName")
internal fun buildShareUris(
  output: List<Bitmap>,
  cacheDir: File,
  model: MemoirReaderViewModel,
): List<Uri> =
  output.mapIndexedNotNull { index, bitmap ->
    val bytes = MemoirLongImageSaveData.make(bitmap) ?: return@mapIndexedNotNull null
    // Exporting the same record again reuses these names and overwrites the earlier files.
    val tmp = File(cacheDir, "memoir-${model.recordId}-$index.jpg")
    tmp.writeBytes(bytes)
    FileProvider.getUriForFile(
      model.appContext,
      "${model.appContext.packageName}.fileprovider",
      tmp,
    )
  }
