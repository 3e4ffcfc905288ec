/*
 * Maps a semicolon-separated, multi-level provider type string to a place category by walking an
 * ordered rule table. The string is split into trimmed levels. A rule matches when its top level
 * equals the first level and, for each second or third level set it lists, the string has that
 * level and it is in the set. The first matching rule wins, so the order of the table settles
 * overlaps between rules sharing a top level.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object CharacterPlaceCategoryMapper {

    /** Returns the category of the first rule matching the provider type's levels, in rule order. */
    fun category(fromProviderType: String?): CharacterPlaceCategory? {
        val segments = segments(fromProviderType)
        val top = segments.firstOrNull() ?: return null
        return rules.firstOrNull { rule ->
            if (rule.topLevel != top) return@firstOrNull false
            // A null set accepts any second level, or none at all; a non-null set requires that
            // level to exist.
            if (rule.secondLevels != null) {
                val second = segments.getOrNull(1) ?: return@firstOrNull false
                if (!rule.secondLevels.contains(second)) return@firstOrNull false
            }
            if (rule.thirdLevels != null) {
                val third = segments.getOrNull(2) ?: return@firstOrNull false
                if (!rule.thirdLevels.contains(third)) return@firstOrNull false
            }
            true
        }?.category
    }

    private fun segments(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // E.g. "交通设施服务; 火车站;" gives [交通设施服务, 火车站]; null or blank input gives an empty list, so
        // category returns null.
        return raw.split(';').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private data class Rule(
        val topLevel: String,
        val secondLevels: Set<String>? = null,
        val thirdLevels: Set<String>? = null,
        val category: CharacterPlaceCategory,
    )

    private val rules = listOf(
        Rule(topLevel = "餐饮服务", category = CharacterPlaceCategory.Dining),
        Rule(topLevel = "住宿服务", category = CharacterPlaceCategory.Lodging),
        Rule("交通设施服务", setOf("飞机场", "机场", "机场相关"), category = CharacterPlaceCategory.AirTravel),
        Rule("交通设施服务", setOf("火车站"), category = CharacterPlaceCategory.RailTravel),
        Rule("交通设施服务", setOf("港口码头"), category = CharacterPlaceCategory.Port),
        Rule("体育休闲服务", setOf("运动场馆", "高尔夫相关"), category = CharacterPlaceCategory.Sports),
        Rule("体育休闲服务", setOf("休闲场所"), setOf("露营地", "垂钓园", "采摘园", "水上活动中心"), CharacterPlaceCategory.Outdoor),
        Rule("体育休闲服务", setOf("休闲场所"), setOf("游乐场"), CharacterPlaceCategory.Entertainment),
        Rule("体育休闲服务", setOf("娱乐场所"), category = CharacterPlaceCategory.Entertainment),
        Rule("体育休闲服务", setOf("度假疗养场所"), category = CharacterPlaceCategory.Resort),
        Rule("体育休闲服务", setOf("影剧院"), category = CharacterPlaceCategory.Performing),
        Rule("风景名胜", setOf("风景名胜", "风景名胜相关"), category = CharacterPlaceCategory.Sightseeing),
        Rule("风景名胜", setOf("公园广场"), setOf("公园", "动物园", "植物园", "水族馆"), CharacterPlaceCategory.Park),
        Rule(
            "科教文化服务",
            setOf("博物馆", "展览馆", "美术馆", "图书馆", "科技馆", "天文馆", "文化宫"),
            category = CharacterPlaceCategory.Culture,
        ),
        Rule("购物服务", setOf("商场"), category = CharacterPlaceCategory.Shopping),
    )
}
