package com.sysatra.feature.albums

/**
 * 「添加到相册」对话框内部状态机。
 */
sealed class SinglePhotoAddState {
    /** 对话框正常等用户选相册。 */
    data object Idle : SinglePhotoAddState()

    /** 加完成功，等待撤销窗口结束。 */
    data class PendingUndo(val albumId: String, val albumTitle: String) : SinglePhotoAddState()

    /** 撤销窗口已结束，正在提交。 */
    data class Committing(val albumId: String) : SinglePhotoAddState()

    /** 提交完成。 */
    data class JustSucceeded(val albumId: String) : SinglePhotoAddState()
}
