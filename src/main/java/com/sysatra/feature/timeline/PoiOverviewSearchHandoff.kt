/*
 * Turns a POI card name into a search query. Unconfirmed names ending in
 * PoiOverviewSpec.UNCONFIRMED_SUFFIX lose that suffix and any spaces before it.
 */
package com.sysatra.feature.timeline

/**
 * 已验证名称直接搜索；未验证「XXX附近」剥离后缀后搜索。
 */
object PoiOverviewSearchHandoff {
    fun query(displayName: String, isConfirmed: Boolean): String {
        val trimmed = displayName.trim()
        return if (isConfirmed || !trimmed.endsWith(PoiOverviewSpec.UNCONFIRMED_SUFFIX)) {
            trimmed
        } else {
            trimmed.dropLast(PoiOverviewSpec.UNCONFIRMED_SUFFIX.length).trim()
        }
    }
}
