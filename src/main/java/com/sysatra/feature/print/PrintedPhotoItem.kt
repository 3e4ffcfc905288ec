package com.sysatra.feature.print

/**
 * 已打印照片项。
 */
data class PrintedPhotoItem(
    val mediaId: Long,
    val uri: String,
    /** 该照片的打印次数 */
    val printCount: Int = 1,
    val printedAtMillis: Long,
    val dateLabel: String,
)
