/*
 * Models the sources a draft's supplementary-info search can draw candidates from: a place name,
 * free text, or a coordinate. Callers branch exhaustively over the three sealed subclasses.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 生成草稿「补充信息」下的搜索候选来源。
 */
sealed class SocialDraftSupplementSearchTarget {
    /** 用户输入的地标或商户名称 */
    data class PlaceQuery(val placeName: String) : SocialDraftSupplementSearchTarget()

    /** 用户输入的任意文字关键词 */
    data class TextQuery(val query: String) : SocialDraftSupplementSearchTarget()

    /**
     * 以坐标为中心的附近搜索。
     *
     * @property latitude 纬度
     * @property longitude 经度
     * @property displayTitle 展示标题
     */
    data class Nearby(
        val latitude: Double,
        val longitude: Double,
        val displayTitle: String = NEARBY_DISPLAY_TITLE,
    ) : SocialDraftSupplementSearchTarget()

    companion object {
        /**
         * Default displayTitle for Nearby when the caller passes none.
         */
        const val NEARBY_DISPLAY_TITLE: String = "照片附近"
    }
}
