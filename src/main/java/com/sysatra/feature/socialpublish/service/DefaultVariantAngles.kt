/*
 * Chooses which caption-angle presets to offer for a post, based on its caption archetype and
 * whether it has products. Each list holds five presets, and each preset pairs a stable id with a
 * short Chinese label and a Chinese instruction naming the angle to write from.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype

object DefaultVariantAngles {
    fun presets(archetype: SocialCaptionArchetype, hasProducts: Boolean): List<VariantAnglePreset> {
        // The ATTITUDE_LINE archetype gets no presets, whatever hasProducts says.
        if (archetype == SocialCaptionArchetype.ATTITUDE_LINE) return emptyList()
        return if (hasProducts) withProduct else noProduct
    }

    /**
     * Used when the post has no products. Each preset pairs an id with a label and an
     * instruction naming the angle to write from.
     */
    val noProduct = listOf(
        VariantAnglePreset(
            id = "visual",
            label = "画面感",
            instruction = "以画面氛围为主线：光线、色彩、构图、环境——像摄影师的图注"
        ),
        VariantAnglePreset(
            id = "emotional",
            label = "情绪流",
            instruction = "以当下的感受为主线：心情、共鸣、记忆——像日记片段"
        ),
        VariantAnglePreset(
            id = "practical",
            label = "干货向",
            instruction = "以实用信息为主线：吃了什么、花了多少、怎么去——像经验分享"
        ),
        VariantAnglePreset(
            id = "narrative",
            label = "叙事线",
            instruction = "以时间或事件顺序为主线：先发生了什么、再怎样——像随口讲故事"
        ),
        VariantAnglePreset(
            id = "witty",
            label = "轻松幽默",
            instruction = "以自嘲、反差或冷幽默为主线——像朋友间的玩笑话"
        )
    )

    /**
     * Used when the post has products. The angles center on hands-on detail, scene and mood,
     * buying advice, pairing ideas, and a frank small highlight or drawback. The last one tells
     * the writer to speak as the post's own narrator rather than pose as a customer.
     */
    val withProduct = listOf(
        VariantAnglePreset(
            id = "taste_detail",
            label = "细节体验",
            instruction = "从核心体验出发：口感、香气、质地、使用感受——像评论中描写单品的那一段"
        ),
        VariantAnglePreset(
            id = "atmosphere_scene",
            label = "氛围场景",
            instruction = "从场景和氛围出发：和谁、什么心情、环境如何——像生活记录"
        ),
        VariantAnglePreset(
            id = "recommendation",
            label = "推荐指南",
            instruction = "从推荐角度出发：哪些值得买、怎么搭配、适合什么场合——像朋友安利"
        ),
        VariantAnglePreset(
            id = "pairing_tip",
            label = "搭配灵感",
            instruction = "从搭配、场景或人群出发，自然带出重点产品——像朋友随口安利"
        ),
        VariantAnglePreset(
            id = "honest_take",
            label = "真实感受",
            instruction = "用本篇说话人的身份点出一个小亮点或小遗憾，不要冒充顾客写评价"
        )
    )
}
