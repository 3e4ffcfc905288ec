/*
 * A comparable snapshot of pause state, organized count, ETA text, pending geocoding count and app
 * language. Data-class equality makes a change in any of these fields produce an unequal token.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 触发刷新所用的 token:由整理信号、待地理编码数与应用语言组成。
 */
data class MemoirRefreshToken(
    val isPaused: Boolean,
    val organizedCount: Int,
    val etaText: String?,
    val pendingGeocodingCount: Int,
    val appLanguage: String,
) {
    companion object {
        /**
         * The ratio, completion flag and total are not copied, so changes to them alone leave the
         * token equal.
         */
        fun make(
            organizing: MemoirOrganizingSignal,
            pendingGeocodingCount: Int,
            appLanguage: String,
        ): MemoirRefreshToken =
            MemoirRefreshToken(
                isPaused = organizing.isPaused,
                organizedCount = organizing.organizedCount,
                etaText = organizing.etaText,
                pendingGeocodingCount = pendingGeocodingCount,
                appLanguage = appLanguage,
            )
    }
}
