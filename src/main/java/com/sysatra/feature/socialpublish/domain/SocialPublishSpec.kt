/*
 * Gathers per-platform publishing limits and defaults as compile-time constants, plus shared caps
 * for draft preview and extraction.
 */
package com.sysatra.feature.socialpublish.domain

object SocialPublishSpec {
    const val XHS_MAX_IMAGES = 18

    const val XHS_DEFAULT_IMAGE_COUNT = 6

    const val XHS_TITLE_MAX_CHARS = 20

    const val XHS_BODY_MIN_CHARS = 100

    const val XHS_BODY_MAX_CHARS = 1000

    /**
     * Cover aspect is width 3 to height 4, so a 1080-wide cover is 1440 tall.
     */
    const val XHS_COVER_ASPECT_WIDTH = 3

    const val XHS_COVER_ASPECT_HEIGHT = 4

    const val DOUYIN_MAX_IMAGES = 12

    const val DOUYIN_MIN_IMAGES = 1

    const val DOUYIN_IMAGE_ALBUM_MIN_IMAGES = 2

    const val DOUYIN_DEFAULT_IMAGE_COUNT = 6

    const val DOUYIN_CAPTION_MAX_CHARS = 220

    /**
     * The two bounds are reciprocals (5/11 and 11/5), so the range is the same whichever side is
     * the numerator. For example, 9:16 gives 0.5625, which falls inside.
     */
    const val DOUYIN_ASPECT_MIN_RATIO = 5.0 / 11.0

    const val DOUYIN_ASPECT_MAX_RATIO = 2.2

    /** 抖音预览缩略图宽高比：3:4 */
    const val DOUYIN_PREVIEW_THUMB_ASPECT_WIDTH = 3

    const val DOUYIN_PREVIEW_THUMB_ASPECT_HEIGHT = 4

    /** 朋友圈单条宫格建议上限 */
    const val MOMENTS_MAX_IMAGES = 9

    /** 草稿预览可挂载的图片上限。 */
    const val DRAFT_PREVIEW_SHARED_MAX_IMAGES = 60

    /** 是否启用截图导入。 */
    const val SCREENSHOT_IMPORT_ENABLED = true

    /** 点评建议最多图数 */
    const val DIANPING_MAX_IMAGES = 9

    /** 点评 caption 软上限 */
    const val DIANPING_CAPTION_MAX_CHARS = 220

    /** Instagram feed 建议上限。 */
    const val INSTAGRAM_MAX_IMAGES = 10

    const val INSTAGRAM_DEFAULT_IMAGE_COUNT = 6

    const val INSTAGRAM_CAPTION_MAX_CHARS = 2200

    /** 草稿素材图提取上限 */
    const val DRAFT_EXTRACT_MAX_PHOTOS = 60

    /** 待发布相册名称 */
    const val PENDING_ALBUM_TITLE = "SysaTra 待发布"
}
