package com.sysatra.feature.socialpublish.memoir.domain

/** 照片档位变更时要采取的动作。 */
sealed class MemoirPhotoTierAction {
    /** 无需确认,直接应用。 */
    data object Apply : MemoirPhotoTierAction()

    /** first-free 下档位超过免费额度 → 先询问再应用。 */
    data object ConfirmExpand : MemoirPhotoTierAction()

    /** 档位缩小 → 询问移除超出照片再应用(`removeCount` 为超出的张数)。 */
    data class ConfirmShrink(
        val removeCount: Int,
    ) : MemoirPhotoTierAction()
}
