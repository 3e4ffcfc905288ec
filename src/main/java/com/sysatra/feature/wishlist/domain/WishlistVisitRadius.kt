package com.sysatra.feature.wishlist.domain

/** Radius tiers in meters, tightest first. */
private val LADDER = listOf(100, 200, 350, 500)

/** Upper bound for a per-place radius override. */
private const val HARD_MAXIMUM_METERS = 1000

/**
 * Judgment radius: a positive per-place override (capped) wins; otherwise the AMap place-type
 * density decides, and failing that the list category.
 */
fun wishlistJudgmentMeters(overrideMeters: Int?, placeType: String?, listCategory: String): Int {
    // Non-positive overrides are ignored and fall through; an override of 5000 is capped to 1000.
    resolvedOverride(overrideMeters)?.let { return it }
    // Unlisted or blank AMap types give no density, so the list category decides.
    placeDensity(placeType)?.let { return judgmentMeters(it) }
    return judgmentMeters(WishlistCategory.fromWire(listCategory))
}

/**
 * Recall radius: the wider scan window. A positive override (capped) wins; compact places and most
 * categories step one tier above their judgment radius, while medium and expansive places, hotels
 * and resorts use the widest tier.
 */
fun wishlistRecallMeters(overrideMeters: Int?, placeType: String?, listCategory: String): Int {
    resolvedOverride(overrideMeters)?.let { return it }
    placeDensity(placeType)?.let {
        return when (it) {
            // Compact places judge at 100 m and recall at the next tier, 200 m.
            PlaceDensity.Compact -> nextTier(judgmentMeters(it))
            PlaceDensity.Medium, PlaceDensity.Expansive -> LADDER.last()
        }
    }
    val category = WishlistCategory.fromWire(listCategory)
    // Hotel and Resort recall at 500; other categories step up one tier, e.g. Food 100→200, Spot
    // 350→500.
    return when (category) {
        WishlistCategory.Hotel, WishlistCategory.Resort -> LADDER.last()
        else -> nextTier(judgmentMeters(category))
    }
}

private fun resolvedOverride(overrideMeters: Int?): Int? = overrideMeters?.takeIf { it > 0 }?.coerceAtMost(HARD_MAXIMUM_METERS)

private fun judgmentMeters(density: PlaceDensity): Int = when (density) {
    PlaceDensity.Compact -> LADDER[0]
    PlaceDensity.Medium -> LADDER[1]
    PlaceDensity.Expansive -> LADDER[2]
}

private fun judgmentMeters(category: WishlistCategory): Int = when (category) {
    WishlistCategory.Resort -> LADDER[3]
    WishlistCategory.Spot,
    WishlistCategory.Hiking,
    WishlistCategory.Onsen,
    WishlistCategory.Culture,
    -> LADDER[2]
    WishlistCategory.Food,
    WishlistCategory.City,
    -> LADDER[0]
    WishlistCategory.Other,
    WishlistCategory.Hotel,
    WishlistCategory.Family,
    -> LADDER[1]
}

/**
 * 500 has no higher tier and stays 500; an off-ladder value like 150 rounds up to 200, and
 * anything above 500 falls back to 500.
 */
private fun nextTier(meters: Int): Int = LADDER.indexOf(meters)
    .takeIf { it >= 0 }
    ?.let { LADDER.getOrNull(it + 1) }
    ?: LADDER.firstOrNull { it > meters }
    ?: LADDER.last()

private enum class PlaceDensity { Compact, Medium, Expansive }

/** AMap first-level type → density; unlisted types give null. */
private fun placeDensity(placeType: String?): PlaceDensity? = when (amapTopLevel(placeType)) {
    "购物服务",
    "生活服务",
    "餐饮服务",
    "金融保险服务",
    -> PlaceDensity.Compact
    "风景名胜",
    "交通设施服务",
    "公共设施",
    -> PlaceDensity.Expansive
    "体育休闲服务",
    "科教文化服务",
    "医疗保健服务",
    "公司企业",
    "住宿服务",
    "商务住宅",
    "政府机构及社会团体",
    -> PlaceDensity.Medium
    else -> null
}

/** "购物服务;百货商场;百货商场" → "购物服务". */
private fun amapTopLevel(placeType: String?): String? = placeType
    ?.trim()
    .orEmpty()
    .split(';', limit = 2)
    .first()
    .trim()
    .takeIf { it.isNotEmpty() }
