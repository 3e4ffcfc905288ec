/*
 * Builds read-only lookup structures over city entries once, at construction, and answers name
 * matches, ranked searches and region queries from them. parse feeds the constructor by pulling
 * entries out of JSON text with a regex. The constructor derives a Chinese-name map, an
 * English-name map and an exact-name map through index, plus normalized keys for each entry that
 * search and regionNames scan. qidsFor combines matchCityName and matchDistrictName for a
 * WishlistCitySample.
 */
package com.sysatra.feature.wishlist.domain

/// 城市索引：按中文名、英文名或精确名匹配城市，并支持按名搜索。
class WishlistCityIndex(entries: List<WishlistCityEntry>) {
    private val byName: Map<String, WishlistCityEntry>
    private val byNameEn: Map<String, WishlistCityEntry>
    private val byExactName: Map<String, WishlistCityEntry>
    private val searchKeys: List<Pair<WishlistCityEntry, List<String>>>

    /// 归一后被多个城市共用的英文名键。
    val ambiguousLatinKeys: Set<String>

    init {
        // A name shared by two entries is missing from its map, so such cities are reachable only
        // through search.
        byName = index(entries) { normalizeCityName(it.name) }
        byNameEn = index(entries) { normalizeCityName(it.nameEn) }
        byExactName = index(entries) { normalizeExact(it.name) }
        searchKeys = entries.map { entry ->
            entry to listOf(normalizeCityName(entry.name), normalizeCityName(entry.nameEn))
                .filter { it.isNotEmpty() }
        }
        // These counts include entries that index dropped. For example, two cities whose English
        // names both fold to springfield put springfield in this set.
        ambiguousLatinKeys = entries.groupingBy { normalizeCityName(it.nameEn) }
            .eachCount()
            .filterKeys { it.isNotEmpty() }
            .filterValues { it > 1 }.keys
    }

    /// 先按中文名、再按英文名查找，命中后还须国码相符。
    fun matchCityName(cityName: String, countryCode: String?): String? {
        val key = normalizeCityName(cityName)
        if (key.isEmpty()) return null
        // A Chinese-name hit that fails the country check falls through to the English map instead
        // of returning null.
        byName[key]?.let { if (matchesCountry(it, countryCode)) return it.qid }
        byNameEn[key]?.let { if (matchesCountry(it, countryCode)) return it.qid }
        return null
    }

    /// 只按精确名查找，命中后还须国码相符。
    fun matchDistrictName(districtName: String, countryCode: String?): String? {
        val key = normalizeExact(districtName)
        if (key.isEmpty()) return null
        val entry = byExactName[key] ?: return null
        return entry.qid.takeIf { matchesCountry(entry, countryCode) }
    }

    /// 先列名称完全相同的，再列前缀相同的，最后列包含查询词的，取前 limit 个。
    fun search(query: String, limit: Int = WishlistCitySearchLimit): List<WishlistCityEntry> {
        val needle = normalizeCityName(query)
        if (needle.isEmpty() || limit <= 0) return emptyList()
        val prefix = ArrayList<WishlistCityEntry>()
        val contains = ArrayList<WishlistCityEntry>()
        val id = ArrayList<WishlistCityEntry>()
        for ((entry, keys) in searchKeys) {
            when {
                // Each entry lands in at most one bucket, the first rule it meets. Example: the
                // needle 杭 puts 杭州 into contains, ahead of entries that only contain 杭.
                keys.any { it == needle } -> prefix
                keys.any { it.startsWith(needle) } -> contains
                keys.any { it.contains(needle) } -> id
                else -> null
            }?.add(entry)
        }
        return (prefix + contains + id).take(limit)
    }

    // 该城市归一后的英文名是否与其他城市相同
    fun latinNameCollides(entry: WishlistCityEntry): Boolean =
        normalizeCityName(entry.nameEn) in ambiguousLatinKeys

    /// 行政区或名称中含有 needle（不分大小写）的城市，返回它们的归一名。
    fun regionNames(needle: String): Set<String> {
        val trimmed = needle.trim()
        if (trimmed.isEmpty()) return emptySet()
        // The filter uses the raw admin1 and name, not folded keys, but the results are
        // suffix-stripped names.
        return searchKeys.map { it.first }
            .filter { it.admin1.contains(trimmed, ignoreCase = true) || it.name.contains(trimmed, ignoreCase = true) }
            .map { normalizeCityName(it.name) }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * Yields zero to two qids. When the city and the district resolve to the same qid, the set
     * keeps one.
     */
    fun qidsFor(sample: WishlistCitySample): Set<String> =
        listOfNotNull(
            matchCityName(sample.cityName, sample.countryCode),
            sample.districtName?.let { matchDistrictName(it, sample.countryCode) },
        ).filter(String::isNotEmpty).toSet()

    companion object {
        private val entryPattern = Regex(
            """\{\s*"qid"\s*:\s*"([^"]+)"\s*,\s*"name"\s*:\s*"([^"]*)"\s*,\s*""" +
                """"nameEn"\s*:\s*"([^"]*)"\s*,\s*"countryCode"\s*:\s*"([^"]*)"\s*,\s*""" +
                """"admin1"\s*:\s*"([^"]*)"\s*,\s*"latitude"\s*:\s*-?[0-9.]+(?:[eE][+-]?[0-9]+)?\s*,""" +
                """\s*"longitude"\s*:\s*-?[0-9.]+(?:[eE][+-]?[0-9]+)?\s*\}""",
        )

        // Only objects with exactly these seven fields, in this order, match. Latitude and
        // longitude must be present but are discarded, and any other text is ignored.
        fun parse(json: String): WishlistCityIndex {
            val entries = entryPattern.findAll(json).map { match ->
                WishlistCityEntry(
                    qid = match.groupValues[1],
                    name = match.groupValues[2],
                    nameEn = match.groupValues[3],
                    countryCode = match.groupValues[4],
                    admin1 = match.groupValues[5],
                )
            }.toList()
            return WishlistCityIndex(entries)
        }
    }
}
