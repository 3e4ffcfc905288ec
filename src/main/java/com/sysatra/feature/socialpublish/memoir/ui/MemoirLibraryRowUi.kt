package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.core.database.MemoirGenerationEntity
import com.sysatra.core.database.MemoirThumbProjection

/** 回忆时间轴页的一行：一条持久化生成记录 + 用于列表缩略图的封面投影。 */
data class MemoirLibraryRowUi(
    val record: MemoirGenerationEntity,
    val cover: MemoirThumbProjection?,
    val photoCount: Int,
)
