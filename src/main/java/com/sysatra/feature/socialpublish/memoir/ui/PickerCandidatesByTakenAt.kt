package com.sysatra.feature.socialpublish.memoir.ui

// 选图候选按 takenAtMillis 升序排列。

internal val PICKER_CANDIDATES_BY_TAKEN_AT: Comparator<MemoirGenerationPhotoItem> =
  compareBy { it.takenAtMillis }
