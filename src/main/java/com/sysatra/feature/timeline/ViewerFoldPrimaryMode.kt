package com.sysatra.feature.timeline

/** 大图操作条上主规则按钮的语义。 */
enum class ViewerFoldPrimaryMode {
    /** 主按钮将照片保留在主列表（户级保留）。 */
    KeepInPhotos,

    /** 主按钮将照片移入折叠区（户级折叠）。 */
    MoveToFolded,
}
