/*
 * Models where a city place came from (a visit, a wishlist entry or a city save) and derives its
 * display label from kind; each field defaults to an empty string, so missing keys still decode.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityPlaceSourceDto(
    val kind: String = "",
    val visitSource: String = "",
    val visitOrigin: String = "",
    val visitedAt: String = "",
    val wishlistId: String = "",
    val wishlistName: String = "",
    val ownership: String = "",
    val savedAt: String = "",
) {
    /**
     * An unknown or empty kind gets the place-library label, and a visit counts as confirmed only
     * when visitSource is exactly "arrival".
     */
    val label: String
        get() = when (kind) {
            "visit" -> if (visitSource == "arrival") "已确认到访" else "手动标记"
            "wishlist" -> {
                val owner = if (ownership == "own") "我的清单" else "关注清单"
                // A blank wishlistName drops the separator, leaving only the owner label.
                if (wishlistName.isBlank()) owner else "$owner · $wishlistName"
            }
            "city_save" -> "城市收藏"
            else -> "地点库"
        }
}
