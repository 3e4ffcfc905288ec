package com.sysatra.feature.socialpublish.domain

/**
 * 发布向导相关缩略图的**统一配置**：推荐卡、发布历史、草稿预览等共用圆角与边长，避免魔法数散落。
 */
object SocialPublishThumbnailLayout {
    /** 发布向导内推荐卡等缩略图的圆角 */
    const val THUMB_CORNER_RADIUS_DP: Float = 8f

    /** 发布历史已发布列表左侧缩略图边长 */
    const val HISTORY_DELIVERED_THUMB_SIDE_DP: Float = 64f

    /** 枢纽推荐卡缩略图数量 */
    const val HUB_RECOMMENDATION_THUMB_COUNT: Int = 3

    /** 枢纽推荐卡单格缩略图边长 */
    const val HUB_RECOMMENDATION_THUMB_SIDE_DP: Float = 52f

    /** 展示边长不小于此值时使用清晰缩放 */
    const val SHARP_INTERPOLATION_MIN_SIDE_DP: Float = 64f

    /** 草稿预览小红书正文区横向缩略图边长 */
    const val DRAFT_XHS_BODY_THUMB_SIDE_DP: Float = 72f

    /** 草稿预览小红书封面区圆角 */
    const val DRAFT_COVER_CORNER_RADIUS_DP: Float = 16f

    /** 草稿预览朋友圈多图宫格单格圆角 */
    const val DRAFT_MOMENTS_GRID_CORNER_RADIUS_DP: Float = 6f
}
