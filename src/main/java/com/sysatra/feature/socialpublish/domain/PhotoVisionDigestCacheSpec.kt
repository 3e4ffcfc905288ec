/*
 * Fixed settings for caching per-photo vision digests: prompt version, expiry days, size limits,
 * recovery batch size.
 */
package com.sysatra.feature.socialpublish.domain

/** 逐图 vision digest 缓存策略。 */
object PhotoVisionDigestCacheSpec {
    const val VISION_PROMPT_VERSION = 5
    const val TTL_DAYS = 30
    const val MAX_ENTRIES_PER_BUCKET = 200
    const val FALLBACK_BUCKET = "default"
    const val RECOVER_BATCH_SIZE = 500
}
