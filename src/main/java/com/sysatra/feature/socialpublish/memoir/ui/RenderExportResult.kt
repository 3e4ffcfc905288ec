package com.sysatra.feature.socialpublish.memoir.ui

import android.graphics.Bitmap

/** 按导出类型调用 [MemoirReaderViewModel.render] 生成导出图片。 */
internal suspend fun MemoirReaderViewModel.renderExportResult(kind: MemoirExportKind): List<Bitmap> =
  render(kind)
