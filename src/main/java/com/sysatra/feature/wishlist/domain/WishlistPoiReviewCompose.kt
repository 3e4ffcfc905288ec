/*
 * Pure helpers for composing a review of a wishlist place. The venue kind is resolved from the
 * provider category, then the list category, then name keywords. That kind selects a
 * dimension/polarity whitelist, which drives subscore dimensions, derived facets, AI request
 * facets and feature tag IDs. wishlistPoiCompose then greedily packs facet phrases, extra clauses
 * and keywords into a length-capped sentence. Other helpers turn tap coordinates into star ratings
 * or photo actions, maintain keyword lists and build an order-independent signature of the review
 * inputs. No function keeps state, so each result depends only on its arguments.
 */
package com.sysatra.feature.wishlist.domain

import kotlin.math.floor

/** 评语最大长度(字符)。 */
const val WISHLIST_POI_COMMENT_MAX = 200

/** AI 文案每批候选数。 */
const val WISHLIST_POI_CANDIDATES_PER_BATCH = 3

/** 一次 AI 撰写最多使用的关键词数量。 */
const val WISHLIST_POI_KEYWORDS_PER_COMPOSE = 5

/** 单个关键词长度上限。 */
const val WISHLIST_POI_KEYWORD_MAX = 12

/** 点评 AI 每日免费次数。 */
const val WISHLIST_POI_REVIEW_DAILY_FREE = 5

/** 超出免费次数后每次消耗的点数。 */
const val WISHLIST_POI_REVIEW_CREDIT_COST = 1

/** POI 点评发起 AI 请求时包含的标签数上限。 */
const val WISHLIST_POI_MAX_REQUEST_FACETS = 12

/** 最近使用关键词的记忆条数。 */
const val WISHLIST_POI_KEYWORD_MEMORY = 8

/** 住宿类可选的特色标签 ID。 */
val wishlistPoiLodgingFeatureTagIds = listOf(
    "view.natural",
    "architecture.distinctive",
    "design.strong",
    "building.historic",
    "onsen",
    "pool",
    "family.friendly",
    "quiet",
)

/**
 * CJK entries match as plain substrings, while entries containing ASCII letters (including "café")
 * match only at Latin word boundaries. Overlapping entries such as "咖啡" and "咖啡馆" are harmless
 * because any hit counts.
 */
private val DINING_NAME_KEYWORDS = listOf(
    "餐厅", "菜馆", "食府", "火锅", "烧烤", "面馆", "咖啡馆", "咖啡", "茶餐", "烘焙",
    "restaurant", "cafe", "café", "bistro", "coffee", "diner",
)

/**
 * Matched the same way as the dining list, and a name that hits both lists resolves to Other.
 */
private val LODGING_NAME_KEYWORDS = listOf(
    "酒店", "宾馆", "旅馆", "民宿", "度假村", "客栈", "公寓酒",
    "hotel", "hostel", "resort", "inn",
)

/** 按名称(忽略大小写)解析维度,找不到返回 null。 */
fun wishlistPoiDimension(raw: String): WishlistPoiDimension? =
    WishlistPoiDimension.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }

/** 横排 5 星:由手指在星图内的 x 坐标换算评分(允许半星,点左半得 x.5、右半得 x)。 */
fun wishlistPoiRatingAt(offsetX: Float, starWidthPx: Float, starSpacingPx: Float): Double {
    // One cell is a star plus the gap after it; for example, a 40px star with 8px spacing gives a
    // 48px cell.
    val cellSpacingPx = starWidthPx + starSpacingPx
    // A degenerate layout returns a full rating instead of dividing by zero or a negative width.
    if (starWidthPx <= 0f || cellSpacingPx <= 0f) return 5.0
    val clamped = offsetX.coerceAtLeast(0f)
    // Negative x is clamped to 0 so it falls into the first cell.
    val index = floor(clamped / cellSpacingPx).toInt()
    if (index >= 5) return 5.0
    val base = (index + 1).toDouble()
    // With the 40/8 layout, x=70 gives index 1 and inStar 22, which is at least 20, so the result
    // is 2.0; x=60 gives inStar 12, so the result is 1.5. A tap in the gap after a star counts as
    // its right half.
    val inStar = offsetX - index * cellSpacingPx
    // The coerce raises a left-half tap on the first star (0.5) to 1.0, and also catches negative
    // x, whose inStar is negative.
    return (if (inStar < starWidthPx / 2f) base - 0.5 else base).coerceIn(1.0, 5.0)
}

/** POI type 首段(以 ';' 分隔)的顶层类别,去空白;为空时返回 null。 */
fun wishlistPoiProviderTopLevel(placeType: String?): String? {
    val trimmed = (placeType ?: "").trim()
    if (trimmed.isEmpty()) return null
    // limit = 2 isolates the first segment, so "餐饮服务;中餐厅" yields "餐饮服务", while ";中餐厅" yields null.
    return trimmed.split(';', limit = 2).firstOrNull()?.trim().orEmpty().ifEmpty { null }
}

/**
 * 实体类型解析:先看 POI 顶层类别,再看收藏列表分类,最后用名称关键词兜底。
 */
fun wishlistPoiVenueKind(placeCategory: String?, listCategory: String?, placeName: String?): WishlistPoiVenue {
    // 顶层类别优先,名称里即使带"宾馆/旅馆"也不会把别的地方判成住宿。
    when (wishlistPoiProviderTopLevel(placeCategory)) {
        "餐饮服务" -> return WishlistPoiVenue.Dining
        "住宿服务" -> return WishlistPoiVenue.Lodging
    }
    // The list category is compared exactly after trimming and is case-sensitive, so only "hotel"
    // and "food" are recognised.
    when ((listCategory ?: "").trim()) {
        "hotel" -> return WishlistPoiVenue.Lodging
        "food" -> return WishlistPoiVenue.Dining
    }
    return wishlistPoiVenueFromName(placeName)
}

/** 名称关键词兜底。只把明确的餐饮/住宿词映射到对应类型,两者都中或都不中时为 Other。 */
private fun wishlistPoiVenueFromName(placeName: String?): WishlistPoiVenue {
    // Lowercasing lets the Latin keywords match regardless of the name's case.
    val name = (placeName ?: "").lowercase()
    if (name.isEmpty()) return WishlistPoiVenue.Other
    // Both flags are computed so that a name hitting both lists can be rejected as ambiguous.
    val dining = DINING_NAME_KEYWORDS.any { wishlistPoiNameHits(it, name) }
    val lodging = LODGING_NAME_KEYWORDS.any { wishlistPoiNameHits(it, name) }
    return when {
        dining && !lodging -> WishlistPoiVenue.Dining
        lodging && !dining -> WishlistPoiVenue.Lodging
        else -> WishlistPoiVenue.Other
    }
}

/** 中文词整词子串即可;拉丁词(hotel/inn…)加词边界,"inn" 不能误中 "Binnenhof"。 */
private fun wishlistPoiNameHits(keyword: String, name: String): Boolean {
    // Any ASCII letter in the keyword switches to word-boundary matching; pure CJK keywords use
    // contains.
    if (keyword.any { it.code < 128 && it.isLetter() }) {
        return wishlistLatinWordContains(keyword, name)
    }
    return name.contains(keyword)
}

/**
 * Returns true only if some occurrence of term has a start, end or non-ASCII-alphanumeric
 * character on both sides. For "binnenhof" and "inn", the match at 1 fails because 'b' precedes
 * it, and no later match exists; "grand inn" matches at 6.
 */
private fun wishlistLatinWordContains(term: String, text: String): Boolean {
    val key = term.lowercase()
    if (key.isEmpty()) return false
    val haystack = text.lowercase()
    var searchFrom = 0
    // The loop stops once the remaining text is too short to hold the key.
    while (searchFrom <= haystack.length - key.length) {
        val index = haystack.indexOf(key, searchFrom)
        if (index < 0) return false
        val left = index == 0 || !haystack[index - 1].latinAlphanumeric()
        val right = index + key.length >= haystack.length || !haystack[index + key.length].latinAlphanumeric()
        if (left && right) return true
        // The search advances one character, so overlapping later occurrences are still tried.
        searchFrom = index + 1
    }
    return false
}

/**
 * CJK and other non-ASCII letters count as boundaries, so "inn" matches inside "inn酒店".
 */
private fun Char.latinAlphanumeric(): Boolean = code < 128 && (isLetter() || isDigit())

/** 该类型的维度×倾向白名单。Other 为空。 */
fun wishlistPoiFacetPairs(kind: WishlistPoiVenue): List<Pair<WishlistPoiDimension, WishlistPoiPolarity>> = when (kind) {
    // The order of the whitelist lists fixes the order of subscore dimensions and score clauses.
    WishlistPoiVenue.Dining -> DINING_FACETS
    WishlistPoiVenue.Lodging -> LODGING_FACETS
    WishlistPoiVenue.Other -> emptyList()
}

/** 该类型可打分的子维度(白名单里的唯一维度,首见序保留)。 */
fun wishlistPoiSubscoreDimensions(kind: WishlistPoiVenue): List<WishlistPoiDimension> =
    wishlistPoiFacetPairs(kind).map { it.first }.distinct()

/** 该类型发送给 AI 的 feature 标签 ID(仅住宿类有值;餐饮/其它为空)。 */
fun wishlistPoiFeatureTagIds(kind: WishlistPoiVenue): List<String> =
    if (kind == WishlistPoiVenue.Lodging) wishlistPoiLodgingFeatureTagIds else emptyList()

/** 分数对应的倾向:1–2 为负向,4–5 为正向,其余为 null。 */
fun wishlistPoiPolarityForScore(score: Int): WishlistPoiPolarity? = when (score) {
    in 1..2 -> WishlistPoiPolarity.Negative
    in 4..5 -> WishlistPoiPolarity.Positive
    else -> null
}

/**
 * Each dimension appears with both polarities, so any non-neutral score on Taste, Ambience or
 * Service yields a facet.
 */
private val DINING_FACETS = listOf(
    WishlistPoiDimension.Taste to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Taste to WishlistPoiPolarity.Negative,
    WishlistPoiDimension.Ambience to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Ambience to WishlistPoiPolarity.Negative,
    WishlistPoiDimension.Service to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Service to WishlistPoiPolarity.Negative,
)

private val LODGING_FACETS = listOf(
    WishlistPoiDimension.Location to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Location to WishlistPoiPolarity.Negative,
    WishlistPoiDimension.Room to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Room to WishlistPoiPolarity.Negative,
    WishlistPoiDimension.Design to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Design to WishlistPoiPolarity.Negative,
    WishlistPoiDimension.Breakfast to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Breakfast to WishlistPoiPolarity.Negative,
    WishlistPoiDimension.Service to WishlistPoiPolarity.Positive,
    WishlistPoiDimension.Service to WishlistPoiPolarity.Negative,
)

/** AI 撰写可用性只看星分是否有效。 */
fun wishlistPoiAiAvailability(rating: Double): WishlistPoiComposeAvailability =
    if (wishlistRatingValid(rating)) WishlistPoiComposeAvailability.Ready else WishlistPoiComposeAvailability.NeedsRating

/** 标签撰写可用性:需要有效星分,且至少有一个标签、关键词或未提交的关键词草稿。 */
fun wishlistPoiTagAvailability(
    rating: Double,
    facetCount: Int,
    keywordCount: Int,
    pendingKeywordDraft: String,
): WishlistPoiComposeAvailability {
    // The rating check comes first, so NeedsRating takes precedence over NeedsInput.
    if (!wishlistRatingValid(rating)) return WishlistPoiComposeAvailability.NeedsRating
    // The draft is trimmed, as in wishlistPoiEffectiveKeywords, so a whitespace-only draft is not
    // input.
    val hasInput = facetCount > 0 || keywordCount > 0 || pendingKeywordDraft.trim().isNotEmpty()
    return if (hasInput) WishlistPoiComposeAvailability.Ready else WishlistPoiComposeAvailability.NeedsInput
}

/**
 * 生效关键词:已提交的关键词,加上输入框中未提交的草稿(截断到上限长度,不重复且总数未满时才加入)。
 */
fun wishlistPoiEffectiveKeywords(committed: List<String>, pendingDraft: String): List<String> {
    // Committed keywords are trimmed, exact-deduplicated and capped at five before the draft is
    // considered.
    val keywords = wishlistPoiSanitizedKeywords(committed).toMutableList()
    val draft = pendingDraft.trim()
    if (draft.isEmpty()) return keywords
    // The draft is cut to 12 characters and then compared case-insensitively; if five keywords
    // already exist, the draft is dropped silently.
    val capped = draft.take(WISHLIST_POI_KEYWORD_MAX)
    if (keywords.any { it.equals(capped, ignoreCase = true) }) return keywords
    if (keywords.size < WISHLIST_POI_KEYWORDS_PER_COMPOSE) keywords.add(capped)
    return keywords
}

/**
 * 拼句:维度短语(按维度顺序)、附加短句、关键词,用 separator 连接、terminator 收尾。
 * 加入后会超过上限的短句被跳过;一句都放不下时返回 null。
 */
fun wishlistPoiCompose(
    facets: List<WishlistPoiFacet>,
    extraClauses: List<String>,
    keywords: List<String>,
    separator: String,
    terminator: String,
    maxRunes: Int = WISHLIST_POI_COMMENT_MAX,
): String? {
    // Facet phrases are ordered by the dimension's enum position, and ties keep their input order.
    val clauses = facets
        .withIndex()
        .sortedWith(compareBy({ WishlistPoiDimension.entries.indexOf(it.value.dimension) }, { it.index }))
        .map { it.value.phrase }
        .toMutableList()
    // Extra clauses follow the facet phrases, and blank clauses are dropped.
    extraClauses.forEach { clause ->
        val trimmed = clause.trim()
        if (trimmed.isNotEmpty()) clauses += trimmed
    }
    // Keywords come last, limited to five unique trimmed entries.
    val safeKeywords = wishlistPoiSanitizedKeywords(keywords)
    clauses += safeKeywords
    if (clauses.isEmpty()) return null

    val kept = mutableListOf<String>()
    // Each clause is packed greedily: one that would overflow is skipped, but shorter later
    // clauses are still tried. Length counts UTF-16 units. With limit 10, separator "，" and
    // terminator "。", the clauses "味道好", "服务很周到" and "安静" give "味道好，服务很周到。" (10), and "安静" is
    // skipped because it would reach 13.
    clauses.forEach { clause ->
        if (((kept + clause).joinToString(separator) + terminator).length <= maxRunes) kept += clause
    }
    // The result is null when no single clause plus the terminator fits.
    if (kept.isEmpty()) return null
    return kept.joinToString(separator) + terminator
}

/**
 * Deduplication here is exact and case-sensitive after trimming, and the loop stops after five
 * kept entries.
 */
private fun wishlistPoiSanitizedKeywords(keywords: List<String>): List<String> {
    val seen = LinkedHashSet<String>()
    val safeKeywords = ArrayList<String>()
    for (raw in keywords) {
        val keyword = raw.trim()
        if (keyword.isEmpty() || !seen.add(keyword)) continue
        safeKeywords += keyword
        if (safeKeywords.size >= WISHLIST_POI_KEYWORDS_PER_COMPOSE) break
    }
    return safeKeywords
}

/** 各子维度的带分短语(仅 1..5 分)。 */
fun wishlistPoiScoreClauses(
    scores: Map<WishlistPoiDimension, Int>,
    kind: WishlistPoiVenue,
    clause: (WishlistPoiDimension, Int) -> String,
): List<String> = wishlistPoiSubscoreDimensions(kind).mapNotNull { dim ->
    val s = scores[dim]
    // Scores outside 1..5 are ignored, and the output follows the whitelist dimension order, not
    // the map's order.
    if (s != null && s in 1..5) clause(dim, s) else null
}

/** 发 AI 的 facets:带分短语 → 负向维度短语 → 特色标签短语,截断到上限。 */
fun wishlistPoiRequestFacets(
    scores: Map<WishlistPoiDimension, Int>,
    featurePhrases: List<String>,
    kind: WishlistPoiVenue,
    phrase: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    clause: (WishlistPoiDimension, Int) -> String,
): List<String> = (
    wishlistPoiScoreClauses(scores, kind, clause) +
        wishlistPoiDerivedFacets(scores, kind, phrase).filter { it.polarity == WishlistPoiPolarity.Negative }.map { it.phrase } +
        featurePhrases
    ).take(WISHLIST_POI_MAX_REQUEST_FACETS)

/** 由子分数推导维度标签:分数有倾向且 (维度, 倾向) 在该类型白名单中时才生成。 */
fun wishlistPoiDerivedFacets(
    scores: Map<WishlistPoiDimension, Int>,
    kind: WishlistPoiVenue,
    phrase: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
): List<WishlistPoiFacet> {
    // For Lodging with {Room:2, Breakfast:3, Taste:5}, only Room/Negative is produced: Breakfast
    // is neutral and Taste is not a lodging dimension.
    val pairs = wishlistPoiFacetPairs(kind)
    return wishlistPoiSubscoreDimensions(kind).mapNotNull { dim ->
        val polarity = wishlistPoiPolarityForScore(scores[dim] ?: return@mapNotNull null) ?: return@mapNotNull null
        if (pairs.none { it.first == dim && it.second == polarity }) return@mapNotNull null
        WishlistPoiFacet(dim, polarity, phrase(dim, polarity))
    }
}

/**
 * 点评源签名:星分 | 生效子分数 | 特色标签 | 关键词,各段排序后拼接,不含手写评语。
 */
fun wishlistPoiReviewSignature(
    rating: Double,
    subscores: Map<WishlistPoiDimension, Int>,
    featureTagIds: Set<String>,
    keywords: List<String>,
): String {
    // Only 1..5 scores are kept and the entries are sorted, so map iteration order does not change
    // the result; for example, "room:4,service:2".
    val dims = subscores.filterValues { it in 1..5 }.map { "${it.key.name.lowercase()}:${it.value}" }.sorted().joinToString(",")
    val feats = featureTagIds.sorted().joinToString(",")
    // Keywords are normalised to trimmed lowercase, so "Pool" and " pool" match, but duplicates
    // are kept.
    val kws = keywords.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.sorted().joinToString(",")
    // The rating appears as Double text, such as "4.5".
    return "$rating|$dims|$feats|$kws"
}

/** 当前评语去空白后若非空且不是 AI 文案,则视为手写评语。 */
fun wishlistPoiHandwrittenComment(current: String, aiTexts: Set<String>): String? {
    // Only an exact match against an AI text is excluded, so an edited AI text counts as
    // handwritten.
    val trimmed = current.trim()
    return if (trimmed.isEmpty() || trimmed in aiTexts) null else trimmed
}

/** 把关键词记到最近使用列表最前面(忽略大小写去重),保留有限条数。 */
fun wishlistPoiRecordKeyword(existing: List<String>, raw: String): List<String> {
    // The keyword is truncated before deduplication, so a long entry is compared by its first 12
    // characters.
    val keyword = raw.trim().take(WISHLIST_POI_KEYWORD_MAX)
    if (keyword.isEmpty()) return existing
    val others = existing.filterNot { it.equals(keyword, ignoreCase = true) }
    // The new keyword goes first, followed by at most seven others, for eight entries in total.
    return listOf(keyword) + others.take(WISHLIST_POI_KEYWORD_MEMORY - 1)
}

/** 采纳关键词:已存在(忽略大小写)时不变,否则追加到末尾。 */
fun wishlistPoiAdoptKeyword(current: List<String>, keyword: String): List<String> =
    if (current.any { it.equals(keyword, ignoreCase = true) }) current else current + keyword

/** 照片格点击:右上角边长为 hitSide 的区域切换选中,其余位置预览。 */
fun wishlistPoiPhotoGridTap(x: Float, y: Float, cellWidth: Float, cellHeight: Float, hitSide: Float): WishlistPoiPhotoTap {
    // The hit square is limited to the cell's shorter edge.
    val side = minOf(hitSide, minOf(cellWidth, cellHeight))
    // A non-positive side always previews.
    if (side <= 0f) return WishlistPoiPhotoTap.Preview
    // The toggle area is the top-right square: x from cellWidth - side onward and y from 0 to
    // side. For a 100×100 cell with hitSide 24, a tap at (80, 10) toggles and a tap at (80, 30)
    // previews.
    return if (x >= cellWidth - side && y >= 0f && y <= side) WishlistPoiPhotoTap.Toggle else WishlistPoiPhotoTap.Preview
}

/** 再次点击已选照片取消选中,否则选中被点的照片。 */
fun wishlistPoiToggledPhoto(current: String?, tapped: String): String? =
    if (current == tapped) null else tapped

/** 去掉空白 ID 并按首见序去重。 */
fun wishlistPoiUniquePhotoIds(ids: List<String>): List<String> =
    ids.filter { it.isNotBlank() }.distinct()

/**
 * True when a POI search failed at the upstream map provider rather than in the request: a bad
 * gateway, unavailable or gateway timeout status, or an error code that names the upstream.
 */
fun wishlistPoiUpstreamFailure(code: Int, errorCode: String?): Boolean =
    code in 502..504 || errorCode?.contains("upstream", ignoreCase = true) == true
