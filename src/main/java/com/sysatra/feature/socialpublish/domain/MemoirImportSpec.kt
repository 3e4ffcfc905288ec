/*
 * Holds fixed limits for screenshot import; the quota resolver picks one of the two screenshot
 * limits for each tier.
 */
package com.sysatra.feature.socialpublish.domain

/** Local-pipeline limits for Moments screenshot import. */
object MemoirImportSpec {
    /**
     * Also used while the tier is still undetermined, when first use is unknown.
     */
    const val FIRST_FREE_SCREENSHOT_LIMIT: Int = 10
    const val SUBSEQUENT_SCREENSHOT_LIMIT: Int = 24
    const val MAX_CONCURRENT_ANALYSES: Int = 2
    const val CANDIDATE_FETCH_LIMIT: Int = 300
    const val OCR_MAX_EDGE_PX: Int = 1600
    /** 图片加载超时（毫秒）。 */
    const val IMAGE_LOAD_TIMEOUT_MS: Long = 25_000L
}
