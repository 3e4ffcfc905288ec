package com.sysatra.feature.socialpublish.memoir.ui

// 已选照片按 takenAtMillis 升序排列。

internal val SELECTION_BY_TAKEN_AT: Comparator<MemoirGenerationPhotoItem> =
  compareBy { it.takenAtMillis }
