/*
 * Produces short display names for administrative areas. displayName trims the input and returns
 * the official name unchanged unless the first preferred language starts with zh; then it tries
 * the table set by installTable and finally heuristicShorten. The table is replaced as a whole
 * reference marked @Volatile, so a replacement made on one thread becomes visible to displayName
 * on others.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 行政区短名：中文环境优先查 [installTable] 注入的反查表，
 * 未命中时降级为规则缩写；非中文始终返回官名。
 */
object MemoirCityShortName {

    @Volatile
    private var shortByFullName: Map<String, String> = emptyMap()

    fun installTable(table: Map<String, String>) {
        shortByFullName = table
    }

    fun displayName(official: String?, preferredLanguages: List<String>): String? {
        val full = official?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (!isChineseAppLanguage(preferredLanguages)) return full
        // An empty table value counts as a miss and falls through to the rules.
        shortByFullName[full]?.takeIf { it.isNotEmpty() }?.let { return it }
        return heuristicShorten(full)
    }

    fun isChineseAppLanguage(preferredLanguages: List<String>): Boolean =
        preferredLanguages.firstOrNull()?.startsWith("zh") == true

    /** 规则兜底：去掉自治州、地区、盟、市等后缀。 */
    fun heuristicShorten(official: String): String {
        // Named ethnic suffixes go before bare 自治州, so 大理白族自治州 becomes 大理, not 大理白族.
        ethnicAutonomousPrefectureSuffixes.forEach { suffix ->
            if (official.endsWith(suffix) && official.length > suffix.length) {
                return official.dropLast(suffix.length)
            }
        }
        // Fallback for unlisted ethnic groups; the ethnic part stays in the result.
        if (official.endsWith("自治州") && official.length > 3) {
            return official.dropLast(3)
        }
        // First match only; a name equal to the suffix is returned whole, while 杭州市 becomes 杭州.
        for (suffix in listOf("地区", "盟", "市")) {
            if (official.endsWith(suffix) && official.length > suffix.length) {
                return official.dropLast(suffix.length)
            }
        }
        return official
    }

    private val ethnicAutonomousPrefectureSuffixes = listOf(
        "藏族自治州",
        "白族自治州",
        "傣族自治州",
        "彝族自治州",
        "回族自治州",
        "壮族自治州",
        "朝鲜族自治州",
        "蒙古族自治州",
        "土家族自治州",
        "苗族自治州",
        "侗族自治州",
        "瑶族自治州",
        "哈尼族自治州",
        "傈僳族自治州",
        "佤族自治州",
        "拉祜族自治州",
        "水族自治州",
        "纳西族自治州",
        "景颇族自治州",
        "羌族自治州",
        "布朗族自治州",
        "仡佬族自治州",
        "仫佬族自治州",
        "毛南族自治州",
        "锡伯族自治州",
        "阿昌族自治州",
        "普米族自治州",
        "怒族自治州",
        "德昂族自治州",
        "独龙族自治州",
        "基诺族自治州",
        "哈萨克族自治州",
        "柯尔克孜族自治州",
    )
}
