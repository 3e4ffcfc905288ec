/*
 * Ranks timeline photos against a free-text query by CLIP embedding similarity. A query qualifies
 * only if it is mostly ASCII letters and spaces or contains a CJK ideograph. search encodes the
 * query through several prompt templates, averages and L2-normalizes the vectors, scores each
 * image embedding by dot product, and keeps the top 200 before ClipSemanticSearchRelevancePolicy
 * thresholds them. searchUnion, clipAugmentForFastResults and clipHitsForContentDimensions each
 * run search one or more times, on an English translation, the raw query or per-dimension queries,
 * and merge hits in first-seen order, deduplicated by photo id. The object holds no mutable state;
 * embeddings and the text encoder arrive with every call.
 */
package com.sysatra.feature.timeline

import kotlin.math.sqrt

/**
 * 开放内容（Open-world）语义搜索入口（CLIP 向量检索）。
 *
 * 检索策略：
 * - 英文查询：用英文提示集编码后检索。
 * - 含汉字查询：先译英检索，再用中文提示集编码原词检索，结果并集合并。
 *
 * 动态阈值：
 * - `ClipSemanticSearchRelevancePolicy`：绝对最低分 + 相对最高分比例（默认 92%）。
 *
 * 中文：
 * - 每个汉字查询编码为 **多条提示的均值向量**（`chineseTemplates`）：
 *   - `%s`：用户原词片段（保留原词牵引）
 *   - `一张%s的照片` / `一张%s的图片`：实体一致 + 视觉导向的母语短语
 * - 多提示句向量对 embedding 取平均后再 L2 归一化（prompt ensemble）。
 */
object ClipSemanticSearch {

    /**
     * Minimum trimmed length for a query with ideographs, so a single character never counts as a
     * Chinese open query.
     */
    private const val CHINESE_OPEN_QUERY_MIN_CHARACTERS = 2

    /**
     * Bundles image embeddings keyed by media id with a text encoder that may return null.
     */
    data class ClipSearchContext(
        val embeddingsByMediaId: Map<Long, FloatArray>,
        val textEncoder: (String) -> FloatArray?
    )

    /** 启发式：ASCII 字母 + 空格占主体。 */
    fun looksLikeEnglishOpenQuery(query: String): Boolean {
        val q = query.trim()
        if (q.length < 3) return false
        /**
         * Digits and punctuation count against the ratio: "red car!" has 7 of 8 qualifying
         * characters (0.875) and passes, while "cat 2" gives 4/5 = 0.8 and fails.
         */
        val latin = q.count { it.code in 0..127 && (it.isLetter() || it.isWhitespace()) }
        return latin.toDouble() / q.length >= 0.85
    }

    /** 含 CJK 统一表意文字（含扩展 A 与兼容表意文字）。 */
    fun looksLikeChineseOpenQuery(query: String): Boolean {
        val q = query.trim()
        if (q.length < CHINESE_OPEN_QUERY_MIN_CHARACTERS) return false
        // One ideograph anywhere is enough, so mixed Latin and Chinese text is treated as Chinese
        // and gets the Chinese templates in encodeQuery.
        return q.any(::isCjkUnifiedIdeograph)
    }

    /**
     * An English query shorter than three characters is rejected by both checks.
     */
    fun looksLikeOpenQuery(query: String): Boolean =
        looksLikeChineseOpenQuery(query) || looksLikeEnglishOpenQuery(query)

    /** 中文查询的多 prompt 集合（模板套入原词）。 */
    fun chinesePromptEnsemble(query: String): List<String> {
        val q = query.trim()
        // Each template's %s receives the trimmed query, giving one prompt per template in
        // template order.
        return chineseTemplates.map { it.format(q) }
    }

    /**
     * 构建轻量 CLIP 补充列表（供搜索框先快速展示），排除已有结果。
     */
    fun clipAugmentForFastResults(
        query: String,
        existingIds: Set<Long>,
        records: List<TimelinePhoto>,
        clipEmbeddingsByMediaId: Map<Long, FloatArray>,
        textEncoder: (String) -> FloatArray?
    ): List<TimelinePhoto> {
        val q = query.trim()
        if (!looksLikeOpenQuery(q)) return emptyList()
        val out = ArrayList<TimelinePhoto>()
        val seen = LinkedHashSet<Long>()

        // Skips ids the caller already shows, and `seen` keeps a photo found by both passes from
        // appearing twice.
        fun appendFastHits(hits: List<TimelinePhoto>) {
            for (photo in hits) {
                if (photo.id in existingIds) continue
                if (seen.add(photo.id)) out.add(photo)
            }
        }

        // The translation pass runs first, so its hits lead the list; a null or non-English
        // translation is skipped. Unlike searchUnion, the raw query is searched afterwards even
        // when it is English, with the default 0.92 ratio.
        val enQuick = ContentQueryTranslator.translateToEnglish(q)
        if (enQuick != null && looksLikeEnglishOpenQuery(enQuick)) {
            appendFastHits(search(enQuick, records, clipEmbeddingsByMediaId, textEncoder) ?: emptyList())
        }
        appendFastHits(search(q, records, clipEmbeddingsByMediaId, textEncoder) ?: emptyList())
        return out
    }

    /**
     * 开放检索：
     * - 译英成功时用英文 query 检索。
     * - 含汉字时再用原词检索。
     * 结果并集合并。
     */
    fun searchUnion(
        query: String,
        records: List<TimelinePhoto>,
        clipEmbeddingsByMediaId: Map<Long, FloatArray>,
        textEncoder: (String) -> FloatArray?,
        relativeKeepRatio: Float = 0.92f
    ): List<TimelinePhoto> {
        val q = query.trim()
        if (!looksLikeOpenQuery(q)) return emptyList()
        val out = ArrayList<TimelinePhoto>()
        val seen = LinkedHashSet<Long>()
        // A null result from search adds nothing.
        fun appendUnique(hits: List<TimelinePhoto>?) {
            for (photo in hits ?: emptyList()) {
                if (seen.add(photo.id)) out.add(photo)
            }
        }
        val enQuick = ContentQueryTranslator.translateToEnglish(q)
        if (enQuick != null && looksLikeEnglishOpenQuery(enQuick)) {
            appendUnique(search(enQuick, records, clipEmbeddingsByMediaId, textEncoder, relativeKeepRatio))
        }
        // The original wording is searched only when it contains ideographs, so a query without
        // them gets results from the translation pass alone.
        if (looksLikeChineseOpenQuery(q)) {
            appendUnique(search(q, records, clipEmbeddingsByMediaId, textEncoder, relativeKeepRatio))
        }
        return out
    }

    /** 按维度的 CLIP 补充查询检索；已有命中后不再尝试该维度的后续查询。 */
    fun clipHitsForContentDimensions(
        dimensionIds: List<String>,
        records: List<TimelinePhoto>,
        clipEmbeddingsByMediaId: Map<Long, FloatArray>,
        textEncoder: (String) -> FloatArray?
    ): List<TimelinePhoto> {
        val out = ArrayList<TimelinePhoto>()
        val seen = LinkedHashSet<Long>()
        for (id in dimensionIds) {
            for (q in SearchContentDimensionClipAugment.clipQueries(listOf(id))) {
                // Uses the looser 0.85 ratio; a null result moves on to the same dimension's next
                // query.
                val hits = search(q, records, clipEmbeddingsByMediaId, textEncoder, relativeKeepRatio = 0.85f)
                    ?: continue
                for (photo in hits) {
                    if (seen.add(photo.id)) out.add(photo)
                }
                // Because out accumulates across dimensions, once any earlier dimension has
                // produced hits, each later dimension stops at its first query that returns hits,
                // even if every one was a duplicate.
                if (out.isNotEmpty()) break
            }
        }
        return out
    }

    fun search(
        query: String,
        records: List<TimelinePhoto>,
        clipEmbeddingsByMediaId: Map<Long, FloatArray>,
        textEncoder: (String) -> FloatArray?,
        relativeKeepRatio: Float = 0.92f
    ): List<TimelinePhoto>? {
        // Every failure path returns null, including the case where no hit survives the relevance
        // filter.
        if (!looksLikeOpenQuery(query)) return null
        val qVec = encodeQuery(query, textEncoder) ?: return null
        // Candidates are non-video records with an embedding of exactly 768 floats, kept in the
        // order of records.
        val candidates = records.mapNotNull { record ->
            val emb = clipEmbeddingsByMediaId[record.id] ?: return@mapNotNull null
            if (record.isVideo) return@mapNotNull null
            if (emb.size != 768) return@mapNotNull null
            record to emb
        }
        if (candidates.isEmpty()) return null
        // 本地扫描上限 10000 条，取前 200 名
        val localCandidates = if (candidates.size > 10000) {
            candidates.take(10000)
        } else {
            candidates
        }
        // topK never exceeds the candidate count: 50 candidates yield 50 ranked hits, 3000 yield
        // 200.
        val ranked = rankHits(qVec, localCandidates, topK = minOf(200, localCandidates.size))
        // The untrimmed query is passed on; absoluteFloor trims it itself.
        val filtered = ClipSemanticSearchRelevancePolicy.filterHits(
            ranked.map { ClipSemanticSearchRelevancePolicy.Hit(photo = it.first, score = it.second) },
            query = query,
            relativeKeepRatio = relativeKeepRatio
        )
        if (filtered.isEmpty()) return null
        return filtered.map { it.photo }
    }

    private fun encodeQuery(query: String, textEncoder: (String) -> FloatArray?): FloatArray? {
        val q = query.trim()
        // Any ideograph selects the Chinese templates, otherwise the English ones.
        return encodePromptEnsemble(
            query = q,
            templates = if (looksLikeChineseOpenQuery(q)) chineseTemplates else englishTemplates,
            textEncoder = textEncoder
        )
    }

    private fun encodePromptEnsemble(
        query: String,
        templates: List<String>,
        textEncoder: (String) -> FloatArray?
    ): FloatArray? {
        // The accumulator is sized to 768 to match the image embeddings; encoder outputs of any
        // other size are skipped rather than failing.
        val sum = FloatArray(768)
        var used = 0
        for (t in templates) {
            val prompt = t.format(query)
            val v = textEncoder(prompt) ?: continue
            if (v.size != 768) continue
            for (i in sum.indices) sum[i] += v[i]
            used++
        }
        // No prompt encoded successfully, so search returns null.
        if (used == 0) return null
        // Divides by prompts actually used: if two of three encode, the sum is halved.
        // Normalization then gives unit length, so a dot score is the image embedding's projection
        // onto the query direction.
        for (i in sum.indices) sum[i] /= used.toFloat()
        return sum.l2Normalize()
    }

    /**
     * Used for any query without ideographs.
     */
    private val englishTemplates: List<String> = listOf(
        "a photo of %s",
        "a picture of %s",
        "a photograph of %s"
    )

    /**
     * 中文提示集（见类文档注释）。
     */
    private val chineseTemplates: List<String> = listOf(
        "%s",
        "一张%s的照片",
        "一张%s的图片"
    )

    private fun rankHits(
        query: FloatArray,
        candidates: List<Pair<TimelinePhoto, FloatArray>>,
        topK: Int
    ): List<Pair<TimelinePhoto, Float>> {
        val scored = candidates.map { (photo, emb) ->
            photo to dot(query, emb)
        }
        // The sort is stable, so tied scores keep their records order.
        return scored.sortedByDescending { it.second }.take(topK)
    }

    private fun dot(a: FloatArray, b: FloatArray): Float {
        // Uses the shorter length; search passes only 768-length vectors on both sides.
        val n = minOf(a.size, b.size)
        var s = 0f
        for (i in 0 until n) {
            s += a[i] * b[i]
        }
        return s
    }

    private fun FloatArray.l2Normalize(): FloatArray {
        var sum = 0f
        for (v in this) sum += v * v
        val norm = sqrt(sum)
        // A near-zero vector is returned unchanged to avoid dividing by almost nothing; otherwise
        // the array is scaled in place and the same instance returned.
        if (norm <= 1e-6f) return this
        for (i in indices) this[i] = this[i] / norm
        return this
    }

    /** CJK Unified Ideographs（含扩展 A 与兼容表意文字）。 */
    private fun isCjkUnifiedIdeograph(ch: Char): Boolean {
        val cp = ch.code
        // Checks single UTF-16 chars across the main, Extension A and compatibility blocks, so
        // ideographs encoded as surrogate pairs do not count.
        return cp in 0x4E00..0x9FFF || cp in 0x3400..0x4DBF || cp in 0xF900..0xFAFF
    }
}
