/*
 * Cuisine kinds mapping raw keys, some camelCase, to Chinese labels, with fromRaw parsing a raw
 * key back to its entry.
 */
package com.sysatra.feature.socialpublish.domain

/** 经营 / 餐厅 */
enum class LongformCuisineType(val rawValue: String, val displayName: String) {
    JAPANESE("japanese", "日料"),
    CANTONESE("cantonese", "粤菜"),
    SICHUAN("sichuan", "川菜"),
    WESTERN("western", "西餐"),
    BBQ("bbq", "烧烤"),
    HOTPOT("hotpot", "火锅"),
    DESSERT("dessert", "甜品"),
    CAFE("cafe", "咖啡"),
    SOUTHEAST_ASIAN("southeastAsian", "东南亚菜"),
    OTHER_CUISINE("otherCuisine", "其他");

    companion object {
        /**
         * Linear scan over entries that returns null, not OTHER_CUISINE, for an unknown key.
         */
        fun fromRaw(raw: String): LongformCuisineType? = entries.firstOrNull { it.rawValue == raw }
    }
}
