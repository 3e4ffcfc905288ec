package com.sysatra.feature.socialpublish.memoir.ui

/** How a memoir is exported: one long image, grid pages, or Xiaohongshu-sized pages. */
enum class MemoirExportKind {
    LongImage,
    GridPages,
    XhsPages,
}
