/*
 * Holds the name history of hotels and the logic that reads it. It validates stay dates, judges
 * photo capture times against each identity's photo periods, and matches a given hotel name and
 * city to a single property. All name comparisons go through hotelNameKey, so case, Unicode width
 * forms and whitespace do not matter.
 */
package com.sysatra.core.model

import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.ZoneId

/**
 * Checks the pattern first, then requires a year of at least 1800, then uses the length to choose
 * a parser: Year, YearMonth or LocalDate. Any exception makes the result false.
 */
fun validHotelStayDate(value: String): Boolean = runCatching {
    require(Regex("").matches(value))
    require(value.take(4).toInt() >= 1800)
    when (value.length) { 4 -> Year.parse(value); 7 -> YearMonth.parse(value); 10 -> LocalDate.parse(value); else -> error("Invalid precision") }
}.isSuccess

fun HotelHistoryProperty.assessPhotos(captureTimesMillis: List<Long?>): HotelPhotoAssessment {
    // If the zone cannot be parsed, no names are returned and no rename is flagged. Photos are
    // reported as unmatched whenever any capture time was given.
    val zone = runCatching { ZoneId.of(timeZone) }.getOrNull() ?: return HotelPhotoAssessment(emptyList(), false, captureTimesMillis.isNotEmpty())
    val identities = mutableSetOf<String>()
    var unmatched = false
    val now = System.currentTimeMillis()
    captureTimesMillis.forEach { capture ->
        val date = capture?.takeIf { it != 0L && it <= now }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate().toString() }
        val match = photoPeriods.filter { date != null && date >= it.start && date < it.end }
        // A date that falls in no period, or in more than one, is ambiguous and sets unmatched
        // instead of adding an identity.
        if (match.size == 1) identities += match.single().identityId else unmatched = true
    }
    val periods = photoPeriods.filter { it.identityId in identities }.sortedBy { it.start }
    val names = periods.mapNotNull { period -> this.identities.find { it.id == period.identityId }?.name }.distinct()
    // Copying the property into a local value lets the compiler smart-cast it after the null
    // check.
    val renameDate = renameDate
    // A crossing needs one matched period that ends on or before the rename date and another that
    // starts on or after it.
    val renameCrossing = renameDate != null && periods.any { it.end <= renameDate } && periods.any { it.start >= renameDate }
    return HotelPhotoAssessment(names, renameCrossing && status != "rebuilt", unmatched)
}

/** NFKC 规范化后转小写，并移除全部空白字符。 */
private fun hotelNameKey(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase().filterNot { ch -> ch.isWhitespace() }

fun HotelHistoryProperty.nameKeys(): Set<String> = (identities.map { it.name } + listOfNotNull(latestName) + nameVariants)
    .flatMap { it.split(*charArrayOf()) }
    .filter(String::isNotBlank)
    .map(::hotelNameKey)
    .toSet()

/**
 * Only properties with former names, or with status closed or rebuilt, are candidates. A result is
 * returned only when exactly one property qualifies.
 */
fun matchHotelHistory(name: String, city: String = "", properties: List<HotelHistoryProperty>): HotelHistoryProperty? {
    val cleanName = hotelNameKey(name)
    val aliasStart = cleanName.indexOf("")
    if (aliasStart > 0 && cleanName.endsWith(')')) {
        val mainName = cleanName.substring(0, aliasStart)
        val alias = cleanName.substring(aliasStart + 2, cleanName.length - 1)
        // The main name has to match first, and then the alias must also be one of that property's
        // name keys.
        return matchHotelHistory(mainName, city, properties)
            ?.takeIf { property -> alias in property.nameKeys() }
    }
    val candidates = properties.filter {
        (it.formerNameList().isNotEmpty() || it.status == "closed" || it.status == "rebuilt") &&
            (city.isBlank() || (it.cityVariants + it.city).any { known -> hotelNameKey(city.removeSuffix("")) == hotelNameKey(known.removeSuffix("")) }) &&
            cleanName in it.nameKeys()
    }
    return candidates.singleOrNull()
}

fun HotelHistoryProperty.formerNameList(): List<String> {
    val current = (latestName ?: "").split(*charArrayOf()).map(::hotelNameKey).toSet()
    // A former name is an identity name in which no piece shares a key with any piece of the
    // latest name.
    return identities.map { it.name }.filter { name -> name.split(*charArrayOf()).none { hotelNameKey(it) in current } }
}

fun HotelHistoryProperty.currentNameHint(boundName: String?): String? {
    if (boundName == null || latestName == null || status == "closed" || status == "rebuilt") return null
    val cleanBound = hotelNameKey(boundName).let {
        val index = it.indexOf("")
        if (index > 0 && it.endsWith(')')) it.substring(0, index) else it
    }
    val current = latestName.split(*charArrayOf()).map(::hotelNameKey)
    // Returns the latest name only when the bound name, with any alias removed, matches none of
    // its pieces.
    return if (cleanBound in current) null else latestName
}
