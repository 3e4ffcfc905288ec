/*
 * Pure helpers for creating a wishlist footprint. They derive a place label and a default name,
 * seed the name and title from AI text without overwriting user edits, flag date windows that span
 * too long, and narrow candidate places to confirmed, non-ignored ones that are not yet added.
 * None of them share state, and the output of the confirmed-places helper can feed the
 * still-needed filter.
 */
package com.sysatra.feature.wishlist.domain

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** 地点名：单一城市就用城市名；否则取唯一的非空区县名，没有或不唯一则为空。 */
fun wishlistFootprintPlaceLabel(selectedCityNames: List<String>, regions: List<String>): String? =
  if (selectedCityNames.size == 1) selectedCityNames[0]
  else regions.map { it.trim() }.filter { it.isNotEmpty() }.singleOrNull()

/** 本次扫描到的城市（未定位桶不算）。 */
fun wishlistFootprintScannedCityNames(selections: List<WishlistFootprintSelection>): List<String> =
  selections.filterNot { it.cityKey.startsWith("unlocated:") }.map { it.cityName }

/** 没地点名 → 用 [monthOnly] 格式化月份；有地点名 → 用 [withPlace] 格式化地点和月份。 */
fun wishlistFootprintDefaultName(place: String?, month: Int, withPlace: String, monthOnly: String): String {
  // A null or blank place falls to the month-only format; otherwise the trimmed place is used, so
  // " Kyoto " with month 4 gives withPlace.format("Kyoto", 4).
  val trimmed = place?.trim().orEmpty()
  return if (trimmed.isEmpty()) monthOnly.format(month) else withPlace.format(trimmed, month)
}

/** 当前名字为空、或仍是上次种入/默认的名字时，用 AI 标题（为空则用 [fallbackName]）重新种入；否则保留当前名字。 */
fun wishlistFootprintMetaSeed(
  currentName: String,
  previouslySeededName: String?,
  aiTitle: String,
  aiIntro: String,
  fallbackName: String,
): WishlistFootprintMetaSeed {
  val name = currentName.trim()
  val title = aiTitle.trim()
  val intro = aiIntro.trim()
  val seedTitle = title.ifEmpty { fallbackName }
  // A blank name, or one equal to the last seed or the fallback, counts as unedited, so it is
  // replaced and the new seed is returned for the next call; a blank AI title falls back to
  // fallbackName.
  if (name.isEmpty() || name == previouslySeededName || name == fallbackName) {
    return WishlistFootprintMetaSeed(seedTitle, seedTitle, intro)
  }
  return WishlistFootprintMetaSeed(name, previouslySeededName, intro)
}

/**
 * 选中的日期窗跨度是否值得提醒：跨年、或最早到最晚窗超过 [WishlistFootprintCreateSpec.ROUTE_NOTICE_SPAN_DAYS] 天。
 */
fun wishlistFootprintRouteSpanNeedsNotice(
  windows: List<LongRange>,
  zone: ZoneId = ZoneId.systemDefault(),
): Boolean {
  if (windows.isEmpty()) return false
  val earliest = windows.minOf { it.first }
  val latest = windows.maxOf { it.last }
  val from = Instant.ofEpochMilli(earliest).atZone(zone).toLocalDate()
  val to = Instant.ofEpochMilli(latest).atZone(zone).toLocalDate()
  // Crossing a calendar year in the zone always flags, even from Dec 31 to Jan 1.
  if (from.year != to.year) return true
  return ChronoUnit.DAYS.between(from, to) > WishlistFootprintCreateSpec.ROUTE_NOTICE_SPAN_DAYS
}

/** 候选地点里，用户已确认且未选择忽略的项。 */
fun wishlistFootprintConfirmedPlaces(
  clusters: List<WishlistFootprintCluster>,
  confirmed: Map<String, WishlistFootprintPlace>,
  ignored: Set<String>,
): List<WishlistFootprintPlace> = clusters.mapNotNull { key ->
  if (key.id in ignored) null else confirmed[key.id]
}

/** 确认地点里 sourceKey 非空且还没加过的那些。 */
fun wishlistFootprintPlacesStillNeeded(
  confirmed: List<WishlistFootprintPlace>,
  alreadyAddedSourceKeys: Set<String>,
): List<WishlistFootprintPlace> =
  confirmed.filter { it.sourceKey.isNotBlank() && it.sourceKey !in alreadyAddedSourceKeys }
