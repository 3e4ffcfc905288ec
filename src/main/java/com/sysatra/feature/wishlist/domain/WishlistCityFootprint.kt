/*
 * Turns raw address fields into a city sample, and supplies the name folding, suffix stripping,
 * country test and map builder that the city index uses. wishlistCitySample trims its inputs, uses
 * isChina to choose between China and non-China rules, then picks a city and a district. fold is
 * the shared base: normalizeExact returns its result unchanged, and normalizeCityName also strips
 * one suffix from suffixes. index drops any key that two entries share, so a lookup never has to
 * choose between rivals.
 */
package com.sysatra.feature.wishlist.domain

import java.text.Normalizer

const val WishlistCitySearchLimit = 30

/// 按 keyOf 建索引：空键不收；同一键出现多次时整键剔除，之后再遇到这个键也不再收录。
internal fun index(entries: List<WishlistCityEntry>, keyOf: (WishlistCityEntry) -> String): Map<String, WishlistCityEntry> {
    val out = LinkedHashMap<String, WishlistCityEntry>()
    val collided = HashSet<String>()
    entries.forEach { entry ->
        val key = keyOf(entry)
        // Example: for keys a, a, a the first entry is stored, the second removes it and marks a
        // as collided, and the third is skipped, so a is absent.
        if (key.isEmpty() || key in collided) return@forEach
        if (out.containsKey(key)) {
            out.remove(key)
            collided += key
        } else {
            out[key] = entry
        }
    }
    return out
}

/// 去首尾空白、去变音符并转小写，不去后缀。
fun normalizeExact(name: String): String = fold(name)

/// 在 normalizeExact 的基础上去掉第一个匹配的行政后缀；去掉后至少要剩两个字符，否则保持原样。
fun normalizeCityName(name: String): String {
    var stripped = fold(name)
    for (suffix in suffixes) {
        // Example: 北京市 becomes 北京; 沙市 keeps its suffix because only one character would remain.
        // 特别行政区 is tried before 区.
        if (stripped.endsWith(suffix) && stripped.length - suffix.length >= 2) {
            stripped = stripped.dropLast(suffix.length)
            break
        }
    }
    return stripped
}

/**
 * NFD splits accented letters into a base letter plus a combining mark, so dropping non-spacing
 * marks turns São into sao.
 */
private fun fold(name: String): String = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
    .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
    .lowercase()

/// 未给国码时一律通过；否则国码须相同，CN 的条目也接受 HK、MO、TW。
internal fun matchesCountry(entry: WishlistCityEntry, countryCode: String?): Boolean {
    val code = countryCode?.trim().orEmpty()
    if (code.isEmpty()) return true
    if (entry.countryCode.equals(code, ignoreCase = true)) return true
    // The exception works only one way: an entry coded HK does not match a CN request.
    return entry.countryCode.equals("CN", ignoreCase = true) &&
        code.uppercase() in setOf("HK", "MO", "TW")
}

// 行政后缀，按顺序尝试，长的在前
private val suffixes = listOf(
    "特别行政区", "自治区", "自治州", "自治县", "都会区", "大都会", "都市圈", "地区", "群岛", "半岛",
    "府", "都", "道", "州", "盟", "市", "县", "区", "町", "村",
)

/// 由地址字段得出城市样本。中国地址依次取 subAdministrativeArea、直辖市、locality、
/// administrativeArea；其他地址取 locality，否则 administrativeArea。
/// districtName 是 locality、subAdministrativeArea 中第一个与城市名不同的值。
fun wishlistCitySample(
    locality: String?,
    subAdministrativeArea: String?,
    administrativeArea: String?,
    isoCountryCode: String?,
    country: String?,
): WishlistCitySample? {
    val town = locality?.trim()?.ifEmpty { null }
    val subArea = subAdministrativeArea?.trim()?.ifEmpty { null }
    val area = administrativeArea?.trim()?.ifEmpty { null }
    val countryCode = isoCountryCode?.trim()?.ifEmpty { null }
    // Example: in China with no subArea, an area of 北京市 and a locality of 朝阳区 give city 北京市 and
    // district 朝阳区. A province area is used only when locality is null too.
    val city = if (isChina(countryCode, area, country)) {
        subArea
            ?: area?.takeIf { it in municipalities || it.removeSuffix("市") in municipalities }
            ?: town
            ?: area
    } else {
        town ?: area
    } ?: return null
    val district = listOfNotNull(town, subArea).firstOrNull { it != city }
    return WishlistCitySample(city, countryCode, district)
}

/// 有国码时只看国码；否则看国名，再看省级行政区名。
private fun isChina(iso: String?, admin: String?, country: String?): Boolean =
    when {
        // A present code decides on its own, so addresses coded HK or TW take the non-China
        // branch.
        !iso.isNullOrEmpty() -> iso.equals("CN", ignoreCase = true)
        country == "中国" || country.equals("China", ignoreCase = true) -> true
        admin == null -> false
        admin in municipalities ||
            admin.endsWith("省") ||
            admin.endsWith("自治区") ||
            admin.endsWith("特别行政区") -> true
        else -> false
    }

// 直辖市，带或不带“市”
private val municipalities = setOf("北京市", "上海市", "天津市", "重庆市", "北京", "上海", "天津", "重庆")
