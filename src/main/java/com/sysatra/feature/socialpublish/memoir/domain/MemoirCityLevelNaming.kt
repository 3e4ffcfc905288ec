/*
 * Reduces a geocoded address to a city-level name. For China, decided by isChina, it prefers the
 * sub-administrative area, then a municipality, then the locality; elsewhere it maps known small
 * localities and Japanese towns or villages to a metro name, shown in Chinese or English by the
 * app language. All table lookups use normalizedPlaceKey, so every key must already be in its
 * folded form: lowercase, accent-free, one trailing suffix removed, no spaces, hyphens or
 * apostrophes.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.text.Normalizer
import java.util.Locale

/**
 * Trims; null, empty or blank input gives null.
 */
internal fun String?.trimmedNonEmpty(): String? = this?.trim()?.ifEmpty { null }

object MemoirCityLevelNaming {
 private data class MetroDisplayName(
 val zh: String,
 val en: String,
 )

 const val overseasCityKeyLanguage = "en"

 /**
  * Full names and the bare names in the next set both feed isChina and isMunicipality, so 北京 and
  * Beijing count as municipalities too.
  */
 private val municipalityFullNames =
 setOf(
 "北京市",
 "上海市",
 "天津市",
 "重庆市",
 )

 private val municipalityAliases =
 setOf(
 "北京",
 "上海",
 "天津",
 "重庆",
 "Beijing",
 "Shanghai",
 "Tianjin",
 "Chongqing",
 )

 /**
  * Compared with the folded lowercase locality, so 'Tajiri-chō' matches '-cho'.
  */
 private val japaneseMinorSettlementLatinSuffixes =
 listOf("-cho", "-machi", "-mura", "-son")

 /**
  * Per-country aliases, tried before the global map; 'Selçuk' folds to 'selcuk' and so maps to
  * Izmir.
  */
 private val localityAliasByISO: Map<String, Map<String, MetroDisplayName>> =
 mapOf(
 "JP" to
 mapOf(
 "tajiri" to MetroDisplayName("大阪", "Osaka"),
 "田尻" to MetroDisplayName("大阪", "Osaka"),
 ),
 "LK" to
 mapOf(
 "katunayake" to MetroDisplayName("科伦坡", "Colombo"),
 ),
 "AE" to
 mapOf(
 "albateen" to MetroDisplayName("阿布扎比", "Abu Dhabi"),
 ),
 "TR" to
 mapOf(
 "selcuk" to MetroDisplayName("伊兹密尔", "Izmir"),
 ),
 )

 /**
  * Used when the ISO code is absent or its own map misses, so 'katunayake' still gives Colombo
  * without LK; on a shared key, associate keeps the later entry.
  */
 private val localityAliasGlobal: Map<String, MetroDisplayName> =
 localityAliasByISO.values
 .flatMap { it.entries }
 .associate { (k, v) -> k to v }

 /**
  * Each prefecture appears in romaji and in Chinese and Japanese spellings, all after
  * normalization; 北海 is there because 北海道 loses its 道 suffix before lookup.
  */
 private val japanPrefectureMetroByKey: Map<String, MetroDisplayName> =
 mapOf(
 "hokkaido" to MetroDisplayName("札幌", "Sapporo"),
 "北海道" to MetroDisplayName("札幌", "Sapporo"),
 "北海" to MetroDisplayName("札幌", "Sapporo"),
 "aomori" to MetroDisplayName("青森", "Aomori"),
 "青森" to MetroDisplayName("青森", "Aomori"),
 "iwate" to MetroDisplayName("盛冈", "Morioka"),
 "岩手" to MetroDisplayName("盛冈", "Morioka"),
 "miyagi" to MetroDisplayName("仙台", "Sendai"),
 "宫城" to MetroDisplayName("仙台", "Sendai"),
 "宮城" to MetroDisplayName("仙台", "Sendai"),
 "akita" to MetroDisplayName("秋田", "Akita"),
 "秋田" to MetroDisplayName("秋田", "Akita"),
 "yamagata" to MetroDisplayName("山形", "Yamagata"),
 "山形" to MetroDisplayName("山形", "Yamagata"),
 "fukushima" to MetroDisplayName("福岛", "Fukushima"),
 "福岛" to MetroDisplayName("福岛", "Fukushima"),
 "福島" to MetroDisplayName("福岛", "Fukushima"),
 "ibaraki" to MetroDisplayName("水户", "Mito"),
 "茨城" to MetroDisplayName("水户", "Mito"),
 "tochigi" to MetroDisplayName("宇都宫", "Utsunomiya"),
 "栃木" to MetroDisplayName("宇都宫", "Utsunomiya"),
 "gunma" to MetroDisplayName("前桥", "Maebashi"),
 "群马" to MetroDisplayName("前桥", "Maebashi"),
 "群馬" to MetroDisplayName("前桥", "Maebashi"),
 "saitama" to MetroDisplayName("埼玉", "Saitama"),
 "埼玉" to MetroDisplayName("埼玉", "Saitama"),
 "chiba" to MetroDisplayName("千叶", "Chiba"),
 "千叶" to MetroDisplayName("千叶", "Chiba"),
 "千葉" to MetroDisplayName("千叶", "Chiba"),
 "tokyo" to MetroDisplayName("东京", "Tokyo"),
 "东京" to MetroDisplayName("东京", "Tokyo"),
 "東京" to MetroDisplayName("东京", "Tokyo"),
 "kanagawa" to MetroDisplayName("横滨", "Yokohama"),
 "神奈川" to MetroDisplayName("横滨", "Yokohama"),
 "niigata" to MetroDisplayName("新潟", "Niigata"),
 "新潟" to MetroDisplayName("新潟", "Niigata"),
 "toyama" to MetroDisplayName("富山", "Toyama"),
 "富山" to MetroDisplayName("富山", "Toyama"),
 "ishikawa" to MetroDisplayName("金泽", "Kanazawa"),
 "石川" to MetroDisplayName("金泽", "Kanazawa"),
 "fukui" to MetroDisplayName("福井", "Fukui"),
 "福井" to MetroDisplayName("福井", "Fukui"),
 "yamanashi" to MetroDisplayName("甲府", "Kofu"),
 "山梨" to MetroDisplayName("甲府", "Kofu"),
 "nagano" to MetroDisplayName("长野", "Nagano"),
 "长野" to MetroDisplayName("长野", "Nagano"),
 "長野" to MetroDisplayName("长野", "Nagano"),
 "gifu" to MetroDisplayName("岐阜", "Gifu"),
 "岐阜" to MetroDisplayName("岐阜", "Gifu"),
 "shizuoka" to MetroDisplayName("静冈", "Shizuoka"),
 "静冈" to MetroDisplayName("静冈", "Shizuoka"),
 "静岡" to MetroDisplayName("静冈", "Shizuoka"),
 "aichi" to MetroDisplayName("名古屋", "Nagoya"),
 "爱知" to MetroDisplayName("名古屋", "Nagoya"),
 "愛知" to MetroDisplayName("名古屋", "Nagoya"),
 "mie" to MetroDisplayName("津", "Tsu"),
 "三重" to MetroDisplayName("津", "Tsu"),
 "shiga" to MetroDisplayName("大津", "Otsu"),
 "滋贺" to MetroDisplayName("大津", "Otsu"),
 "滋賀" to MetroDisplayName("大津", "Otsu"),
 "kyoto" to MetroDisplayName("京都", "Kyoto"),
 "京都" to MetroDisplayName("京都", "Kyoto"),
 "osaka" to MetroDisplayName("大阪", "Osaka"),
 "大阪" to MetroDisplayName("大阪", "Osaka"),
 "hyogo" to MetroDisplayName("神户", "Kobe"),
 "兵库" to MetroDisplayName("神户", "Kobe"),
 "兵庫" to MetroDisplayName("神户", "Kobe"),
 "nara" to MetroDisplayName("奈良", "Nara"),
 "奈良" to MetroDisplayName("奈良", "Nara"),
 "wakayama" to MetroDisplayName("和歌山", "Wakayama"),
 "和歌山" to MetroDisplayName("和歌山", "Wakayama"),
 "tottori" to MetroDisplayName("鸟取", "Tottori"),
 "鸟取" to MetroDisplayName("鸟取", "Tottori"),
 "鳥取" to MetroDisplayName("鸟取", "Tottori"),
 "shimane" to MetroDisplayName("松江", "Matsue"),
 "岛根" to MetroDisplayName("松江", "Matsue"),
 "島根" to MetroDisplayName("松江", "Matsue"),
 "okayama" to MetroDisplayName("冈山", "Okayama"),
 "冈山" to MetroDisplayName("冈山", "Okayama"),
 "岡山" to MetroDisplayName("冈山", "Okayama"),
 "hiroshima" to MetroDisplayName("广岛", "Hiroshima"),
 "广岛" to MetroDisplayName("广岛", "Hiroshima"),
 "広島" to MetroDisplayName("广岛", "Hiroshima"),
 "yamaguchi" to MetroDisplayName("山口", "Yamaguchi"),
 "山口" to MetroDisplayName("山口", "Yamaguchi"),
 "tokushima" to MetroDisplayName("德岛", "Tokushima"),
 "德岛" to MetroDisplayName("德岛", "Tokushima"),
 "徳島" to MetroDisplayName("德岛", "Tokushima"),
 "kagawa" to MetroDisplayName("高松", "Takamatsu"),
 "香川" to MetroDisplayName("高松", "Takamatsu"),
 "ehime" to MetroDisplayName("松山", "Matsuyama"),
 "爱媛" to MetroDisplayName("松山", "Matsuyama"),
 "愛媛" to MetroDisplayName("松山", "Matsuyama"),
 "kochi" to MetroDisplayName("高知", "Kochi"),
 "高知" to MetroDisplayName("高知", "Kochi"),
 "fukuoka" to MetroDisplayName("福冈", "Fukuoka"),
 "福冈" to MetroDisplayName("福冈", "Fukuoka"),
 "福岡" to MetroDisplayName("福冈", "Fukuoka"),
 "saga" to MetroDisplayName("佐贺", "Saga"),
 "佐贺" to MetroDisplayName("佐贺", "Saga"),
 "佐賀" to MetroDisplayName("佐贺", "Saga"),
 "nagasaki" to MetroDisplayName("长崎", "Nagasaki"),
 "长崎" to MetroDisplayName("长崎", "Nagasaki"),
 "長崎" to MetroDisplayName("长崎", "Nagasaki"),
 "kumamoto" to MetroDisplayName("熊本", "Kumamoto"),
 "熊本" to MetroDisplayName("熊本", "Kumamoto"),
 "oita" to MetroDisplayName("大分", "Oita"),
 "大分" to MetroDisplayName("大分", "Oita"),
 "miyazaki" to MetroDisplayName("宫崎", "Miyazaki"),
 "宫崎" to MetroDisplayName("宫崎", "Miyazaki"),
 "宮崎" to MetroDisplayName("宫崎", "Miyazaki"),
 "kagoshima" to MetroDisplayName("鹿儿岛", "Kagoshima"),
 "鹿儿岛" to MetroDisplayName("鹿儿岛", "Kagoshima"),
 "鹿児島" to MetroDisplayName("鹿儿岛", "Kagoshima"),
 "okinawa" to MetroDisplayName("那霸", "Naha"),
 "冲绳" to MetroDisplayName("那霸", "Naha"),
 "沖縄" to MetroDisplayName("那霸", "Naha"),
 )

 /**
 * 城市级名称：中国优先取地级行政区（直辖市取省级名），海外将已知小地名和日本町村映射到所属都市名，否则取地名或一级行政区。
 */
 fun cityLevelName(
 locality: String?,
 subAdministrativeArea: String?,
 administrativeArea: String?,
 isoCountryCode: String?,
 country: String? = null,
 preferredLanguages: List<String> = emptyList(),
 ): String? {
 // Blank fields become null, so a whitespace-only value never wins the fallbacks below.
 val loc = locality?.trim()?.takeIf { it.isNotEmpty() }
 val sub = subAdministrativeArea?.trim()?.takeIf { it.isNotEmpty() }
 val admin = administrativeArea?.trim()?.takeIf { it.isNotEmpty() }
 val countryName = country?.trim()?.takeIf { it.isNotEmpty() }

 // E.g. locality 杭州市 with no sub-area and admin 浙江省 gives 杭州市; admin 上海市 with no sub-area gives
 // 上海市 whatever the locality.
 return if (isChina(isoCountryCode = isoCountryCode, administrativeArea = admin, country = countryName)) {
 when {
 sub != null -> sub
 admin != null && isMunicipality(admin) -> admin
 loc != null && looksLikePrefectureLevel(loc) -> loc
 else -> loc ?: admin
 }
 } else {
 // The country name is not passed on; overseas naming uses locality, admin and ISO code only.
 overseasCityLevelName(
 locality = loc,
 administrativeArea = admin,
 isoCountryCode = isoCountryCode,
 preferredLanguages = preferredLanguages,
 )
 }
 }

 fun isChina(
 isoCountryCode: String?,
 administrativeArea: String?,
 country: String?,
 ): Boolean {
 // A non-blank ISO code decides alone: 'cn' is China, but 'HK' is not even with admin 香港特别行政区.
 val code = isoCountryCode?.trim().orEmpty()
 if (code.isNotEmpty()) {
 return code.equals("CN", ignoreCase = true)
 }
 if (country == "中国" || country.equals("China", ignoreCase = true)) {
 return true
 }
 val admin = administrativeArea ?: return false
 if (admin in municipalityFullNames || admin in municipalityAliases) {
 return true
 }
 // Suffix rules apply only without a code; a bare 浙江 without 省 does not match.
 return admin.endsWith("省") ||
 admin.endsWith("自治区") ||
 admin.endsWith("特别行政区")
 }

 private fun overseasCityLevelName(
 locality: String?,
 administrativeArea: String?,
 isoCountryCode: String?,
 preferredLanguages: List<String>,
 ): String? {
 // Uppercased with Locale.US so 'jp' matches the 'JP' keys.
 val iso = normalizedISOCountryCode(isoCountryCode)

 // Known aliases win before the Japan rule: locality 'Tajiri' in JP gives 大阪 or Osaka.
 if (locality != null) {
 metroForLocalityAlias(locality, iso)?.let { metro ->
 return displayName(metro, preferredLanguages)
 }
 }

 // E.g. 'Hakone-machi' with 'Kanagawa' gives Yokohama when the first language is not zh; an
 // unknown prefecture falls through.
 if (isJapan(iso)) {
 locality?.let { loc ->
 if (isJapaneseMinorSettlement(loc) && administrativeArea != null) {
 metroForJapanPrefecture(administrativeArea)?.let { metro ->
 return displayName(metro, preferredLanguages)
 }
 }
 }
 }

 // Trimmed raw locality, else admin; null when both are absent.
 return locality ?: administrativeArea
 }

 private fun normalizedISOCountryCode(isoCountryCode: String?): String? =
 isoCountryCode?.trim().orEmpty().takeIf { it.isNotEmpty() }?.uppercase(Locale.US)

 /**
  * Chinese only when the first preferred language starts with zh; an empty list gives English.
  */
 private fun displayName(metro: MetroDisplayName, preferredLanguages: List<String>): String =
 if (MemoirCityShortName.isChineseAppLanguage(preferredLanguages)) {
 metro.zh
 } else {
 metro.en
 }

 private fun isJapan(isoCountryCode: String?): Boolean = isoCountryCode == "JP"

 private fun metroForLocalityAlias(locality: String, isoCountryCode: String?): MetroDisplayName? {
 val key = normalizedPlaceKey(locality)
 // A locality made only of spaces, hyphens or apostrophes normalizes to empty and gets no alias.
 if (key.isEmpty()) {
 return null
 }
 isoCountryCode?.let { iso ->
 localityAliasByISO[iso]?.get(key)?.let { return it }
 }
 return localityAliasGlobal[key]
 }

 private fun metroForJapanPrefecture(administrativeArea: String): MetroDisplayName? =
 japanPrefectureMetroByKey[normalizedPlaceKey(administrativeArea)]

 /**
  * The kanji suffix is checked on the raw name, Latin suffixes on the folded one, so case and
  * macrons don't matter.
  */
 private fun isJapaneseMinorSettlement(name: String): Boolean {
 if (name.endsWith("町") || name.endsWith("村")) {
 return true
 }
 val latin = foldedLatin(name)
 return japaneseMinorSettlementLatinSuffixes.any { suffix -> latin.endsWith(suffix) }
 }

 /**
  * NFD splits an accented letter into base plus combining mark, and the filter drops the marks.
  */
 private fun foldedLatin(raw: String): String =
 Normalizer.normalize(raw.trim(), Normalizer.Form.NFD)
 .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
 .lowercase(Locale.US)

 private fun normalizedPlaceKey(raw: String): String {
 var key = foldedLatin(raw)
 for (suffix in listOf(
 "prefecture",
 "province",
 "district",
 "county",
 "town",
 "village",
 "都",
 "道",
 "府",
 "県",
 "縣",
 "町",
 "村",
 )) {
 // Strips at most one suffix, the first in list order that matches, and only if something remains:
 // 大阪府 becomes 大阪, a lone 町 stays.
 if (key.length > suffix.length && key.endsWith(suffix)) {
 key = key.dropLast(suffix.length)
 break
 }
 }
 // Runs after stripping, so 'Osaka Prefecture' loses 'prefecture' and then its space, giving
 // 'osaka'.
 return key.filterNot { it.isWhitespace() || it == '-' || it == '\'' }
 }

 private fun isMunicipality(name: String): Boolean =
 name in municipalityFullNames || name in municipalityAliases

 /**
  * Prefecture-level forms: cities, prefectures, regions and leagues.
  */
 private fun looksLikePrefectureLevel(name: String): Boolean =
 name.endsWith("市") ||
 name.endsWith("州") ||
 name.endsWith("地区") ||
 name.endsWith("盟") ||
 name.contains("自治州")
}
