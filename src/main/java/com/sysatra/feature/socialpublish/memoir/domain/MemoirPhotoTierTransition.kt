/*
 * Picks what happens when the photo cap changes. It applies directly unless first-free mode grows
 * past the free cap, or a smaller cap would drop selected photos.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 照片 tier 变更询问的纯函数判定,无 I/O。 */
object MemoirPhotoTierTransition {
    fun action(
        currentCap: Int,
        targetCap: Int,
        entryMode: MemoirJobBillingMode,
        freePhotoCap: Int,
        selectedPhotoCount: Int,
    ): MemoirPhotoTierAction =
        when {
            targetCap == currentCap -> MemoirPhotoTierAction.Apply
            targetCap > currentCap && entryMode == MemoirJobBillingMode.FirstFree && targetCap > freePhotoCap ->
                MemoirPhotoTierAction.ConfirmExpand
            // For example, a cap going from 20 to 10 with 14 selected gives removeCount 4. With 8
            // selected, it falls through to Apply.
            targetCap < currentCap && selectedPhotoCount > targetCap ->
                MemoirPhotoTierAction.ConfirmShrink(removeCount = selectedPhotoCount - targetCap)
            else -> MemoirPhotoTierAction.Apply
        }
}
