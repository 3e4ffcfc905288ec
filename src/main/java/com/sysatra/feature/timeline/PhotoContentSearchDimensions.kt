/*
 * Maps free-text search queries and image labels onto a fixed set of content dimensions. A query
 * selects dimensions through aliasMatches against each dimension's aliases. A photo's labels match
 * a dimension when a label id equals one of its mlKitIdentifiers (ignoring case), the label's
 * confidence reaches a floor and, where prominentMaxRank is set, the label sits within that many
 * leading positions. Chip searches run the same check with a stricter floor. Queries that match no
 * dimension but equal an UnsupportedQuery term are flagged separately.
 */
package com.sysatra.feature.timeline

import java.util.Locale

object PhotoContentSearchDimensions {

  /**
   * matchedDimensions returns dimensions in this list order, and one query can hit several:
   * "seafood" contains both "food" and "sea", so it yields food then seaside.
   */
  val all: List<PhotoContentSearchDimension> = listOf(
    PhotoContentSearchDimension(
      id = "food",
      displayName = "美食",
      aliases = listOf("面包", "食物", "美食", "food", "meal", "bread"),
      mlKitIdentifiers = listOf("food", "baked goods", "dish", "meal", "snack"),
    ),
    PhotoContentSearchDimension(
      id = "pet",
      displayName = "宠物",
      aliases = listOf("狗", "猫", "宠物", "dog", "cat", "pet", "animal"),
      mlKitIdentifiers = listOf("dog", "cat", "pet"),
      prominentMaxRank = 3,
    ),
    PhotoContentSearchDimension(
      id = "baby",
      displayName = "宝宝",
      aliases = listOf("宝宝", "娃", "婴儿", "baby", "child", "infant", "toddler"),
      mlKitIdentifiers = listOf("baby", "child", "infant"),
    ),
    PhotoContentSearchDimension(
      id = "seaside",
      displayName = "海边",
      aliases = listOf("海边", "沙滩", "大海", "beach", "ocean", "sea", "coast", "shore"),
      mlKitIdentifiers = listOf("beach", "ocean", "sea", "coast"),
    ),
    PhotoContentSearchDimension(
      id = "scenery",
      displayName = "风景",
      aliases = listOf("山", "风景", "mountain", "landscape", "sky", "sunset"),
      mlKitIdentifiers = listOf("mountain", "landscape", "sunset", "forest", "river", "lake"),
      prominentMaxRank = 5,
    ),
    PhotoContentSearchDimension(
      id = "flower",
      displayName = "花卉",
      aliases = listOf("花", "花卉", "植物", "flower", "plant", "flora", "garden"),
      mlKitIdentifiers = listOf("flower", "flora"),
      prominentMaxRank = 3,
    ),
    PhotoContentSearchDimension(
      id = "party",
      displayName = "聚会",
      aliases = listOf("婚礼", "聚会", "派对", "wedding", "party", "celebration"),
      mlKitIdentifiers = listOf("wedding", "party", "celebration", "event"),
    ),
  )

  fun matchedDimensions(query: String): List<PhotoContentSearchDimension> =
    all.filter { dimension ->
      dimension.aliases.any { alias -> aliasMatches(query, alias) }
    }

  /**
   * Labels are read in list order as rank, with index 0 the most prominent; e.g. pet has
   * prominentMaxRank 3, so a "dog" label at index 3 is ignored however confident it is.
   */
  fun recordMatches(
    dimension: PhotoContentSearchDimension,
    labels: List<VisionSceneLabel>,
    minConfidence: Double = searchMatchMinConfidence(dimension),
  ): Boolean {
    if (labels.isEmpty()) return false
    val maxRank = dimension.prominentMaxRank
    labels.forEachIndexed { index, label ->
      if (maxRank != null && index >= maxRank) return@forEachIndexed
      if (label.confidence < minConfidence) return@forEachIndexed
      val labelId = label.id.lowercase(Locale.ROOT)
      if (dimension.mlKitIdentifiers.any { id -> id.lowercase(Locale.ROOT) == labelId }) {
        return true
      }
    }
    return false
  }

  /** 快捷词搜索：略收紧置信度。 */
  fun recordMatchesForChip(
    dimension: PhotoContentSearchDimension,
    labels: List<VisionSceneLabel>,
  ): Boolean = recordMatches(
    dimension = dimension,
    labels = labels,
    minConfidence = chipMatchMinConfidence(dimension),
  )

  /**
   * The party dimension needs 0.45; every other dimension needs 0.30.
   */
  private fun searchMatchMinConfidence(dimension: PhotoContentSearchDimension): Double =
    when (dimension.id) {
      "party" -> 0.45
      else -> 0.30
    }

  /**
   * With the current floors this is 0.45 for every dimension, because party is already 0.45 and
   * the rest are raised from 0.30.
   */
  private fun chipMatchMinConfidence(dimension: PhotoContentSearchDimension): Double =
    maxOf(searchMatchMinConfidence(dimension), 0.45)

  fun looksLikeUnsupportedContentKeyword(query: String): Boolean {
    val trimmed = query.trim()
    // A query that matches any dimension is never flagged, even if it also equals an unsupported
    // term.
    if (trimmed.isEmpty() || matchedDimensions(trimmed).isNotEmpty()) return false
    return UnsupportedQuery.terms.any { term -> trimmed.equals(term, ignoreCase = true) }
  }

  /**
   * Both sides are trimmed and compared ignoring case first. A one-character CJK alias matches
   * only the exact query, and a two-character one only as a prefix or suffix, so "海边日落" matches
   * "海边". Other aliases match anywhere as substrings, so "research" matches "sea".
   */
  fun aliasMatches(query: String, alias: String): Boolean {
    val q = query.trim()
    val a = alias.trim()
    if (q.isEmpty() || a.isEmpty()) return false
    if (q.equals(a, ignoreCase = true)) return true
    return if (isShortCjkAlias(a)) {
      if (a.length == 1) return false
      q.startsWith(a) || q.endsWith(a)
    } else {
      q.contains(a, ignoreCase = true)
    }
  }

  private fun isShortCjkAlias(alias: String): Boolean {
    val cjkCount = alias.count { isCjkCharacter(it) }
    // This is true when the alias has at least one CJK character and at most two chars in total;
    // "sky" has no CJK character, so it takes the substring path.
    return cjkCount > 0 && alias.length <= 2
  }

  /**
   * This covers only the BMP ranges U+4E00–U+9FFF and U+3400–U+4DBF; characters outside them count
   * as non-CJK.
   */
  private fun isCjkCharacter(char: Char): Boolean =
    char in '\u4E00'..'\u9FFF' || char in '\u3400'..'\u4DBF'

  private object UnsupportedQuery {
    val terms: Set<String> = setOf("发票", "收据", "账单", "小票", "receipt", "invoice")
  }
}
