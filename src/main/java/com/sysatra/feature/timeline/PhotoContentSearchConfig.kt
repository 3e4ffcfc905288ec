/*
 * Gathers the fixed thresholds, ratios and limits for offline content search and scene chips as
 * named constants in one object.
 */
package com.sysatra.feature.timeline

/** 离线语义搜索与场景芯片阈值中枢。 */
object PhotoContentSearchConfig {
    const val SHORT_CJK_ALIAS_MAX_CHARACTER_COUNT: Int = 2
    /**
     * buildChips drops any dimension whose count is below this, so a concept needs at least two
     * matching photos to get a chip.
     */
    const val SCENE_CHIP_MIN_PHOTO_COUNT: Int = 2
    const val SHORT_CHINESE_CLIP_RELEVANCE_FLOOR: Float = 0.12f
    const val SHORT_CHINESE_OPEN_QUERY_MAX_CHARACTERS: Int = 4
    const val CLIP_CONTENT_DIMENSION_RELATIVE_KEEP_RATIO: Float = 0.85f
    const val CLIP_TEXT_TOP_K: Int = 200
    const val CLIP_TEXT_RELEVANCE_FLOOR: Float = 0.18f
    const val CLIP_LOW_DISCRIMINATION_MAX_RESULTS: Int = 5
    const val CLIP_LOW_DISCRIMINATION_MARGIN_THRESHOLD: Float = 0.075f
    const val CLIP_TEXT_RELATIVE_KEEP_RATIO: Float = 0.92f
    const val SCENE_PROMINENT_LABEL_MAX_RANK: Int = 3
    const val SCENE_SCENERY_LABEL_MAX_RANK: Int = 5
    const val SCENE_DISCOVERY_HIGH_PRECISION_THRESHOLD: Double = 0.45
    /**
     * The scene confidence floors rise from collect 0.2 to persist 0.25 to search match 0.3 to
     * chip count 0.45.
     */
    const val SCENE_LABEL_PERSIST_MIN_CONFIDENCE: Double = 0.25
    const val SCENE_LABEL_COLLECT_MIN_CONFIDENCE: Double = 0.2
    const val SCENE_SEARCH_MATCH_MIN_CONFIDENCE: Double = 0.3
    const val SCENE_CHIP_COUNT_MIN_CONFIDENCE: Double = 0.45
    const val CLIP_SEARCH_MAX_LIBRARY_SIZE_FOR_SYNC_SCAN: Int = 10_000
    const val NATURAL_LANGUAGE_MIN_WORD_COUNT: Int = 4
}
