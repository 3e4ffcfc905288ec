/*
 * Picks the failure notice: OfflineNeedsNetwork when MemoirOfflineSituation judges the device
 * offline from the flag and error, otherwise Generic.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 故事生成失败时展示的文案类型 */
enum class MemoirGenerationFailureNotice {
    OfflineNeedsNetwork,
    Generic,
    ;

    companion object {
        fun resolve(isOnline: Boolean, error: Throwable): MemoirGenerationFailureNotice =
            if (MemoirOfflineSituation.isOffline(isOnline, error)) {
                OfflineNeedsNetwork
            } else {
                Generic
            }
    }
}
