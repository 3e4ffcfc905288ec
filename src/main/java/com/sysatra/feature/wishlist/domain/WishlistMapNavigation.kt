package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Whether a place can hand off to a maps app at all.
 *
 * Needs its own stored fix — "lat=0&lon=0" would quietly point a user at Null
 * Island rather than nowhere — and collections never navigate.
 */
fun wishlistPlaceCanNavigate(place: WishlistPlaceDto): Boolean =
    place.points.isNotEmpty() && place.kind != "collection"

/**
 * The full set of apps worth offering — the switcher shows exactly these.
 *
 * System is always here: `geo:` hands off to the user's own default map, which is
 * the entry offered when no provider is installed, so the picker can never come up
 * empty. The rest are probed through [isInstalled].
 */
fun wishlistInstalledMapProviders(
    isInstalled: (WishlistMapProvider) -> Boolean,
): Set<WishlistMapProvider> {
    // Seeding System before probing keeps the set non-empty even when isInstalled rejects
    // everything.
    val installed = mutableSetOf<WishlistMapProvider>(WishlistMapProvider.System)
    for (provider in WishlistMapProvider.probeRequired) {
        if (isInstalled(provider)) installed += provider
    }
    return installed
}

/**
 * The sheet's providers in the order to show them.
 *
 * The app the user last picked leads, if it is still installed, and the rest follow
 * in the canonical order.
 */
fun wishlistNavigationMenu(
    hasCoordinate: Boolean,
    lastUsed: WishlistMapProvider?,
    installed: Set<WishlistMapProvider>,
): List<WishlistNavigationChoice> {
    // No coordinate gives an empty menu even though System is always installed.
    if (!hasCoordinate) return emptyList()
    // An uninstalled last pick is dropped rather than led with. With no lead, every choice has
    // lastUsed false.
    val lead = lastUsed?.takeIf(installed::contains)
    // Excluding lead keeps it from appearing twice.
    val rest = WishlistMapProvider.displayOrder.filter { it in installed && it != lead }
    return buildList {
        if (lead != null) add(WishlistNavigationChoice(lead, lastUsed = true))
        rest.forEach { add(WishlistNavigationChoice(it, lastUsed = false)) }
    }
}

/**
 * WGS84 -> GCJ-02, the datum the mainland-China maps (AMap, Baidu) draw in.
 *
 * Google shares WGS84, so [wishlistMapNavigationUri] fills Google with the raw fix.
 * Outside China the datum *is* WGS84, so the fix passes through unchanged. The
 * polynomial and constants are the community-standard obfuscation transform.
 */
fun wishlistWgs84ToGcj02(latitude: Double, longitude: Double): WishlistGeoPoint {
    // Outside the box GCJ-02 equals the input, so AMap and Baidu receive the raw fix there.
    if (wishlistIsOutOfChina(latitude, longitude)) return WishlistGeoPoint(latitude, longitude)
    // The polynomial works on offsets from longitude 105, latitude 35.
    val x = longitude - 105.0
    val y = latitude - 35.0
    val dLat = transformLat(x, y)
    val dLng = transformLng(x, y)
    val radLat = latitude / 180.0 * PI
    var magic = sin(radLat)
    // magic becomes 1 − e²·sin²φ on the Krasovsky ellipsoid.
    magic = 1 - KrasovskyEE * magic * magic
    val sqrtMagic = sqrt(magic)
    // Degrees per unit use the meridian radius a(1−e²)/magic^1.5. The longitude line below uses
    // the parallel radius a·cosφ/√magic.
    val dLatComputed = (dLat * 180.0) / ((KrasovskyA * (1 - KrasovskyEE)) / (magic * sqrtMagic) * PI)
    val dLngComputed = (dLng * 180.0) / (KrasovskyA / sqrtMagic * cos(radLat) * PI)
    val mgLat = latitude + dLatComputed
    val mgLng = longitude + dLngComputed
    return WishlistGeoPoint(mgLat, mgLng)
}

private const val KrasovskyA = 6378245.0
private const val KrasovskyEE = 0.00669342162296594323

/**
 * A plain degree rectangle. Failing any one bound makes the point "out".
 */
fun wishlistIsOutOfChina(latitude: Double, longitude: Double): Boolean =
    longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271

private fun transformLat(x: Double, y: Double): Double {
    var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
    ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
    ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
    ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
    return ret
}

private fun transformLng(x: Double, y: Double): Double {
    var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
    ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
    ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
    ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
    return ret
}

/**
 * The map scheme to hand this place off with, as a pure string.
 *
 * The two third-party schemes carry a different coordinate datum entirely: AMap and
 * Baidu expect GCJ-02 while we store WGS84, so the fix is converted for them, and
 * Baidu's scheme is told so through `coord_type=gcj02`. Handing them the stored fix
 * would open the marker a few hundred metres from the attraction.
 *
 * `geo:` is left alone on purpose: it names no software, so the user's own default map
 * interprets the fix in WGS84 — which is what we store.
 */
fun wishlistMapNavigationUri(provider: WishlistMapProvider, place: WishlistPlaceDto): String? =
    place.points.firstOrNull()?.let {
        wishlistMapNavigationUri(provider, it.lat, it.lng, place.displayName)
    }

/**
 * The same, for a fix and name with no persisted [WishlistPlaceDto] behind them.
 */
fun wishlistMapNavigationUri(
    provider: WishlistMapProvider,
    wgsLatitude: Double,
    wgsLongitude: Double,
    placeName: String,
): String {
    // Locale.US keeps '.' as the decimal separator. A comma-decimal locale would produce
    // "31,230000,121,470000" and break the single-comma split the AMap branch relies on.
    val wgs84 = "%.6f,%.6f"
        .format(java.util.Locale.US, wgsLatitude, wgsLongitude)
    // Computed for every provider, though only Baidu and AMap read it.
    val gcj02 = wishlistWgs84ToGcj02(wgsLatitude, wgsLongitude)
        .let { "%.6f,%.6f".format(java.util.Locale.US, it.latitude, it.longitude) }
    return when (provider) {
        WishlistMapProvider.Baidu ->
            "baidumap://map/direction" +
                "?destination=${encodeQuery("latlng:${gcj02}|name:${placeName}")}" +
                "&mode=driving&coord_type=gcj02&src=$SourceApplication"

        WishlistMapProvider.Amap ->
            "androidamap://navi?sourceApplication=$SourceApplication" +
                "&poiname=${encodeQuery(placeName)}" +
                "&lat=${gcj02.substringBefore(',')}" +
                "&lon=${gcj02.substringAfter(',')}&dev=0&style=2"

        WishlistMapProvider.Google ->
            // Google navigates to raw coordinates read as WGS84; it has no datum
            // parameter to correct it, so this is the one that needs no conversion.
            "google.navigation:q=$wgs84&mode=d"

        WishlistMapProvider.System ->
            "geo:$wgs84?q=${encodeQuery("$wgs84($placeName)")}"
    }
}

/**
 * An HTTPS map share link for WeChat: the Amap web marker (GCJ-02, `coordinate=gaode`)
 * when [wishlistIsOutOfChina] is false, `maps.apple.com` outside.
 *
 * HTTPS, not the `androidamap://` intent [wishlistMapNavigationUri] builds.
 *
 * Input [wgsLatitude]/[wgsLongitude] is WGS-84.
 */
fun wishlistWeChatMapWebpageUrl(wgsLatitude: Double, wgsLongitude: Double, placeName: String): String {
    val wgsStr = "%.6f".format(Locale.US, wgsLatitude)
    val wgsLng = "%.6f".format(Locale.US, wgsLongitude)
    return if (wishlistIsOutOfChina(wgsLatitude, wgsLongitude)) {
        "https://maps.apple.com/?ll=$wgsStr,$wgsLng&q=${encodeQuery(placeName)}"
    } else {
        val gcj = wishlistWgs84ToGcj02(wgsLatitude, wgsLongitude)
        // The AMap marker takes longitude first, the reverse of Baidu's latlng: lat 31.2, lng
        // 121.4 becomes position=121.4…,31.2… after conversion.
        val posParam = "${"%.6f".format(Locale.US, gcj.longitude)},${"%.6f".format(Locale.US, gcj.latitude)}"
        val q = encodeQuery(placeName)
        "https://uri.amap.com/marker?position=$posParam&name=$q&src=$SourceApplication&coordinate=gaode&callnative=0"
    }
}

/**
 * The WeChat 1v1 place-card **title**: the trimmed name, or [fallback] when it is blank,
 * rather than showing an empty bubble.
 */
fun wishlistWeChatPlaceCardTitle(displayName: String, fallback: String): String =
    displayName.trim().ifEmpty { fallback }

/**
 * The WeChat 1v1 place-card **description**: the specific address when it is known, then the
 * neutral downgrade — city, province, country — before falling back to [hint].
 */
fun wishlistWeChatPlaceCardDescription(
    address: String,
    city: String,
    province: String,
    country: String,
    hint: String,
): String {
    val a = address.trim()
    // A non-blank address wins outright, even when city, province and country are present.
    if (a.isNotEmpty()) return a
    // Blank parts are skipped and the chosen part is trimmed. The hint is returned as given.
    return listOf(city, province, country)
        .firstOrNull { it.isNotBlank() }
        ?.trim()
        ?: hint
}

/** Clamp [text] to at most [maxBytes] UTF-8 bytes, shortening by whole code points. */
fun wishlistClampUtf8(text: String, maxBytes: Int): String {
    val bytes = text.toByteArray(Charsets.UTF_8)
    if (bytes.size <= maxBytes) return text
    // end counts UTF-16 units. Stepping back by code points never splits a surrogate pair. For
    // example, "a😀" with maxBytes 4 is 5 bytes and clamps to "a".
    var end = text.length
    while (end > 0) {
        end = text.offsetByCodePoints(end, -1)
        val slice = text.substring(0, end)
        if (slice.toByteArray(Charsets.UTF_8).size <= maxBytes) return slice
    }
    // Reached only for a negative maxBytes. With zero, the empty prefix returns inside the loop.
    return ""
}

/** Percent-encode a label for a URI *query* component (`java.net.URLEncoder` is a form encoder). */
private fun encodeQuery(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Sent as src/sourceApplication by Baidu, AMap and the AMap web marker, so a change reaches all
 * three.
 */
private const val SourceApplication = "SysaTra"
