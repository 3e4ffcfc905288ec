/*
 * Defines a fixed set of fifteen ready-made caption personas for social posting, grouped into
 * personal, discovery and business categories. Each persona bundles display text, a
 * PublishContextProfile and the platforms it is tagged for. Every entry is built through the
 * private template builder, which copies the flat arguments into a StylePersonaTemplate and its
 * nested profile, and looks up platform tags by id in platformTagsById. Callers read the whole
 * catalog through all, filter it with templates(inCategory), or fetch one entry with template(id).
 * All state is read-only and is created once, in declaration order, when the object is first used,
 * so the tag map must exist before the template list that reads it.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * There is a single shared instance. Its properties are vals holding read-only lists and a map,
 * and no code here changes them after initialisation, so every call sees the same fifteen
 * templates in the same order.
 */
object StylePersonaTemplateCatalog {
    // ── Template × platform tags ──
    // Declared before `all` so it is initialised when the templates are built.

    private val platformTagsById: Map<String, List<SocialPlatform>> = mapOf(
        "personal.moments_short" to listOf(SocialPlatform.WECHAT_MOMENTS),
        "personal.daily" to listOf(SocialPlatform.WECHAT_MOMENTS, SocialPlatform.XIAOHONGSHU),
        "personal.mood_selfie" to listOf(SocialPlatform.WECHAT_MOMENTS, SocialPlatform.XIAOHONGSHU),
        "personal.ootd" to listOf(SocialPlatform.XIAOHONGSHU, SocialPlatform.WECHAT_MOMENTS),
        "personal.gathering" to listOf(SocialPlatform.WECHAT_MOMENTS),
        "discovery.food_grass" to listOf(SocialPlatform.XIAOHONGSHU, SocialPlatform.DIANPING),
        "discovery.authentic_review" to listOf(SocialPlatform.DIANPING, SocialPlatform.XIAOHONGSHU),
        "discovery.travel" to listOf(SocialPlatform.XIAOHONGSHU, SocialPlatform.WECHAT_MOMENTS),
        "discovery.guide_list" to listOf(SocialPlatform.XIAOHONGSHU),
        "business.blessing_card" to listOf(SocialPlatform.WECHAT_MOMENTS),
        "business.event_notice" to listOf(SocialPlatform.WECHAT_MOMENTS),
        "business.store_promo" to listOf(SocialPlatform.WECHAT_MOMENTS, SocialPlatform.XIAOHONGSHU),
        "business.local_sales" to listOf(SocialPlatform.WECHAT_MOMENTS),
        "business.solo_kol" to listOf(SocialPlatform.XIAOHONGSHU, SocialPlatform.WECHAT_MOMENTS),
        "business.operator" to listOf(SocialPlatform.WECHAT_MOMENTS, SocialPlatform.XIAOHONGSHU),
    )

    /**
     * Catalog order is the order written here: five PERSONAL entries, then four DISCOVERY, then
     * six BUSINESS, and both lookup methods below keep or rely on that order. Each id is listed
     * once, and every id also appears in platformTagsById, so each entry ends up with at least one
     * platform tag. Entries that omit layoutStyle take it from their archetype's
     * defaultLayoutStyle, as personal.daily does. personal.moments_short, discovery.guide_list,
     * business.blessing_card, business.event_notice, business.store_promo and business.local_sales
     * set it explicitly. An id used twice would make template(id) return only the first match.
     */
    val all: List<StylePersonaTemplate> = listOf(
        template(
            id = "personal.moments_short",
            category = StylePersonaTemplateCategory.PERSONAL,
            emoji = "💬",
            defaultName = "朋友圈短句",
            subtitle = "适合随手发圈、一条一个态度",
            outcome = "极短句 · 5 种调性 · 像熟人随口一句",
            focus = PublishContentFocus.DAILY,
            audience = PublishAudience.FRIENDS,
            taboos = listOf(PublishTaboo.NO_MARKETING, PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.ATTITUDE_LINE,
            layout = SocialCaptionDetailLevel.LIGHT,
            layoutStyle = SocialCaptionLayoutStyle.NATURAL,
            productMode = "none",
            enableDiscovery = true,
        ),
        template(
            id = "personal.daily",
            category = StylePersonaTemplateCategory.PERSONAL,
            emoji = "📷",
            defaultName = "日常随拍",
            subtitle = "适合生活碎片、随手记录",
            outcome = "口语自然 · 轻画面 · 像平时发朋友圈",
            focus = PublishContentFocus.DAILY,
            audience = PublishAudience.FRIENDS,
            taboos = listOf(PublishTaboo.NO_MARKETING),
            archetype = SocialCaptionArchetype.NATURAL_POST,
            layout = SocialCaptionDetailLevel.LIGHT,
            productMode = "ambient",
            enableDiscovery = true,
        ),
        template(
            id = "personal.mood_selfie",
            category = StylePersonaTemplateCategory.PERSONAL,
            emoji = "🌸",
            defaultName = "心情随拍/自拍",
            subtitle = "适合单人照、对镜、氛围九宫格",
            outcome = "短句 · 第一人称 · 少写长相",
            focus = PublishContentFocus.DAILY,
            audience = PublishAudience.FRIENDS,
            taboos = listOf(PublishTaboo.NO_MARKETING, PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.MOOD_ESSAY,
            layout = SocialCaptionDetailLevel.ABSTRACT,
            productMode = "none",
            enableDiscovery = true,
        ),
        template(
            id = "personal.ootd",
            category = StylePersonaTemplateCategory.PERSONAL,
            emoji = "👗",
            defaultName = "OOTD",
            subtitle = "适合穿搭展示、单品细节",
            outcome = "体验分享 · 写实描述 · 突出搭配",
            focus = PublishContentFocus.SHOPPING,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_MARKETING),
            archetype = SocialCaptionArchetype.EXPERIENCE_SHARE,
            layout = SocialCaptionDetailLevel.DOCUMENTARY,
            productMode = "protagonist",
            enableDiscovery = false,
        ),
        template(
            id = "personal.gathering",
            category = StylePersonaTemplateCategory.PERSONAL,
            emoji = "🎉",
            defaultName = "聚会亲子",
            subtitle = "适合聚餐、亲子、朋友小聚",
            outcome = "自然随拍 · 熟人语气 · 少提全名",
            focus = PublishContentFocus.SOCIAL_GATHERING,
            audience = PublishAudience.FRIENDS,
            taboos = listOf(PublishTaboo.NO_FULL_NAMES),
            archetype = SocialCaptionArchetype.NATURAL_POST,
            layout = SocialCaptionDetailLevel.LIGHT,
            productMode = "ambient",
            enableDiscovery = false,
        ),
        template(
            id = "discovery.food_grass",
            category = StylePersonaTemplateCategory.DISCOVERY,
            emoji = "🍜",
            defaultName = "探店种草",
            subtitle = "适合美食、探店、好物体验",
            outcome = "种草体 · 写实细节 · 真实不夸张",
            focus = PublishContentFocus.FOOD,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.GRASS_NOTE,
            layout = SocialCaptionDetailLevel.DOCUMENTARY,
            productMode = "protagonist",
            enableDiscovery = true,
        ),
        template(
            id = "discovery.authentic_review",
            category = StylePersonaTemplateCategory.DISCOVERY,
            emoji = "⭐",
            defaultName = "真实评价",
            subtitle = "适合点评、测评、真实反馈",
            outcome = "评价体 · 体验为主 · 客观克制",
            focus = PublishContentFocus.FOOD,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.AUTHENTIC_REVIEW,
            layout = SocialCaptionDetailLevel.DOCUMENTARY,
            productMode = "protagonist",
            enableDiscovery = false,
        ),
        template(
            id = "discovery.travel",
            category = StylePersonaTemplateCategory.DISCOVERY,
            emoji = "✈️",
            defaultName = "旅行记录",
            subtitle = "适合出游、风景、行程分享",
            outcome = "体验叙述 · 轻画面 · 像旅行日记",
            focus = PublishContentFocus.TRAVEL_OUTING,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_MARKETING),
            archetype = SocialCaptionArchetype.EXPERIENCE_SHARE,
            layout = SocialCaptionDetailLevel.LIGHT,
            productMode = "ambient",
            enableDiscovery = false,
        ),
        template(
            id = "discovery.guide_list",
            category = StylePersonaTemplateCategory.DISCOVERY,
            emoji = "📋",
            defaultName = "干货攻略",
            subtitle = "适合技巧清单、分步攻略",
            outcome = "清单体 · 分点要点 · 信息密度高",
            focus = PublishContentFocus.HOBBIES,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_HASHTAG_SPAM),
            archetype = SocialCaptionArchetype.GUIDE_LIST,
            layout = SocialCaptionDetailLevel.LIGHT,
            layoutStyle = SocialCaptionLayoutStyle.EMOJI_LIST,
            productMode = "ambient",
            enableDiscovery = false,
        ),
        template(
            id = "business.blessing_card",
            category = StylePersonaTemplateCategory.BUSINESS,
            emoji = "🎊",
            defaultName = "节日祝福",
            subtitle = "适合物业、社群、节日问候",
            outcome = "祝福贺卡 · 装饰排版 · 不写画面",
            focus = PublishContentFocus.WORK_STUDY,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.BLESSING_CARD,
            layout = SocialCaptionDetailLevel.ABSTRACT,
            layoutStyle = SocialCaptionLayoutStyle.DECORATED,
            productMode = "none",
            enableDiscovery = true,
        ),
        template(
            id = "business.event_notice",
            category = StylePersonaTemplateCategory.BUSINESS,
            emoji = "📣",
            defaultName = "活动通知",
            subtitle = "适合门店活动、社群通知",
            outcome = "通知体 · 清单排版 · 信息直白",
            focus = PublishContentFocus.SOCIAL_GATHERING,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.NOTICE,
            layout = SocialCaptionDetailLevel.LIGHT,
            layoutStyle = SocialCaptionLayoutStyle.EMOJI_LIST,
            productMode = "commercial",
            enableDiscovery = false,
        ),
        template(
            id = "business.store_promo",
            category = StylePersonaTemplateCategory.BUSINESS,
            emoji = "🏪",
            defaultName = "门店促销",
            subtitle = "适合打折、满减、到店活动",
            outcome = "促销体 · emoji 清单 · 行动引导",
            focus = PublishContentFocus.SHOPPING,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.NOTICE,
            layout = SocialCaptionDetailLevel.LIGHT,
            layoutStyle = SocialCaptionLayoutStyle.EMOJI_LIST,
            productMode = "commercial",
            enableDiscovery = true,
        ),
        template(
            id = "business.local_sales",
            category = StylePersonaTemplateCategory.BUSINESS,
            emoji = "🛒",
            defaultName = "本地卖货",
            subtitle = "适合团购、配送、本地批发",
            outcome = "卖货清单 · 规格配送 · 区域说明",
            focus = PublishContentFocus.SHOPPING,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_HASHTAG_SPAM),
            archetype = SocialCaptionArchetype.NOTICE,
            layout = SocialCaptionDetailLevel.DOCUMENTARY,
            layoutStyle = SocialCaptionLayoutStyle.EMOJI_LIST,
            productMode = "commercial",
            enableDiscovery = true,
        ),
        template(
            id = "business.solo_kol",
            category = StylePersonaTemplateCategory.BUSINESS,
            emoji = "👨‍🍳",
            defaultName = "个人经营者",
            subtitle = "面包师/咖啡师/手艺人，用日常传递手艺的温度",
            outcome = "自然人文叙事 · 产品日常化 · 温暖的社区感",
            focus = PublishContentFocus.DAILY,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.NATURAL_POST,
            layout = SocialCaptionDetailLevel.LIGHT,
            productMode = "protagonist",
            enableDiscovery = true,
        ),
        template(
            id = "business.operator",
            category = StylePersonaTemplateCategory.BUSINESS,
            emoji = "🏷️",
            defaultName = "商家经营者",
            subtitle = "民宿/餐饮/小店经营者 · 展示产品与体验",
            outcome = "AI 将用体验分享的口吻为你生成带有产品介绍的经营文案",
            focus = PublishContentFocus.DAILY,
            audience = PublishAudience.PUBLIC_SHARE,
            taboos = listOf(PublishTaboo.NO_EXAGGERATION),
            archetype = SocialCaptionArchetype.EXPERIENCE_SHARE,
            layout = SocialCaptionDetailLevel.DOCUMENTARY,
            brief = "",
            productMode = "commercial",
            enableDiscovery = true,
        ),
    )

    /**
     * Returns the templates whose category equals the argument, as a new list in catalog order.
     * For example, BUSINESS yields six entries, from business.blessing_card through
     * business.operator. Every current category has at least one entry, so the result is non-empty
     * for each enum value. A category added to the enum without catalog entries would give an
     * empty list.
     */
    fun templates(inCategory: StylePersonaTemplateCategory): List<StylePersonaTemplate> {
        // The filter scans all fifteen entries on every call, and nothing is cached between calls.
        return all.filter { it.category == inCategory }
    }

    /**
     * Looks up one template by its exact id string. The match is case-sensitive and does no
     * trimming, so "personal.ootd" finds the OOTD entry, while "Personal.ootd" or an id with a
     * trailing space gives null, which callers must handle. This public overload takes only a
     * String, so it does not clash with the private builder of the same name, which has many more
     * parameters.
     */
    fun template(id: String): StylePersonaTemplate? {
        // firstOrNull stops at the first match, so with unique ids the result is the single entry
        // carrying that id.
        return all.firstOrNull { it.id == id }
    }

    /**
     * Builds one catalog entry from flat arguments. The display fields and category go straight
     * onto StylePersonaTemplate. focus, audience, taboos, brief, layoutStyle, archetype and layout
     * are packed into its PublishContextProfile as contentFocus, audience, taboos, brief,
     * layoutStyle, captionArchetype and detailLevel, so layout fills detailLevel, not layoutStyle.
     * The layoutStyle default is computed from the archetype argument at each call, which works
     * because archetype comes earlier in the parameter list. enableDiscovery becomes
     * enableDiscoveryMode. Because the builder reads platformTagsById, it must only run after that
     * map is initialised.
     */
    private fun template(
        id: String,
        category: StylePersonaTemplateCategory,
        emoji: String,
        defaultName: String,
        subtitle: String,
        outcome: String,
        focus: PublishContentFocus,
        audience: PublishAudience,
        taboos: List<PublishTaboo>,
        archetype: SocialCaptionArchetype,
        layout: SocialCaptionDetailLevel,
        layoutStyle: SocialCaptionLayoutStyle = archetype.defaultLayoutStyle,
        brief: String = "",
        productMode: String,
        enableDiscovery: Boolean,
    ): StylePersonaTemplate {
        // The same productMode value is written to both the profile and the template, so the two
        // always agree for catalog entries. An id missing from platformTagsById gives an empty
        // platformTags list. Otherwise the platform order is kept as written, e.g.
        // discovery.authentic_review lists DIANPING before XIAOHONGSHU.
        return StylePersonaTemplate(
            id = id,
            category = category,
            emoji = emoji,
            defaultName = defaultName,
            subtitle = subtitle,
            outcome = outcome,
            profile = PublishContextProfile(
            contentFocus = focus,
            audience = audience,
            taboos = taboos,
            brief = brief,
            layoutStyle = layoutStyle,
            captionArchetype = archetype,
            detailLevel = layout,
            productMode = productMode,
        ),
            productMode = productMode,
            enableDiscoveryMode = enableDiscovery,
            platformTags = platformTagsById[id] ?: emptyList(),
        )
    }
}
