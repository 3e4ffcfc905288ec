/*
 * Enumerates shop categories, each carrying a lowercase raw string that matches its serialized
 * name and is used for lookup. displayName gives a fixed Chinese label, while displayNameRes
 * points to localized string resources; both are exhaustive whens, so a new entry must be added to
 * each. fromRaw is the case-insensitive parser ShopCard relies on.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShopCategory(val rawValue: String) {
    @SerialName("hotel") HOTEL("hotel"),
    @SerialName("food") FOOD("food"),
    @SerialName("scenic") SCENIC("scenic"),
    @SerialName("beauty") BEAUTY("beauty"),
    @SerialName("retail") RETAIL("retail"),
    @SerialName("service") SERVICE("service"),
    @SerialName("other") OTHER("other"),
    ;

    val displayName: String
        get() = when (this) {
            HOTEL -> "民宿/酒店"
            FOOD -> "餐饮"
            SCENIC -> "景区/户外"
            BEAUTY -> "美业"
            RETAIL -> "零售小店"
            SERVICE -> "生活服务"
            OTHER -> "其他"
        }

    /** 本地化的分类名称资源 */
    val displayNameRes: Int
        get() = when (this) {
            HOTEL -> R.string.social_shop_category_hotel
            FOOD -> R.string.social_shop_category_food
            SCENIC -> R.string.social_shop_category_scenic
            BEAUTY -> R.string.social_shop_category_beauty
            RETAIL -> R.string.social_shop_category_retail
            SERVICE -> R.string.social_shop_category_service
            OTHER -> R.string.social_shop_category_other
        }

    companion object {
        /**
         * Scans entries in declaration order; null or unmatched input returns null rather than
         * OTHER, while "FOOD" matches FOOD.
         */
        fun fromRaw(raw: String?): ShopCategory? = entries.firstOrNull { it.rawValue.equals(raw, ignoreCase = true) }
    }
}
