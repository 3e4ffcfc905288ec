/*
 * Supplies the copy shown for a style persona template's brief, keyed by template id: a title, a
 * placeholder, default text, a footer tip and preview examples. Most lookups are `when` tables
 * that match exact id strings and fall back to generic copy, so an unknown id still gets text
 * instead of an error. Placeholders and footers each come in two forms, literal strings and
 * Android string resource ids, and the paired tables list the same ids, so adding or renaming a
 * template means editing both. The title comes from StylePersonaTemplateCatalog, and the examples
 * come from the template's profile or from StyleExampleSuggestionPool.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R

/**
 * Centralized UI copy for style persona templates.
 */
object StylePersonaTemplateCopy {

    /**
     * When the catalog lookup yields null, the raw id itself is shown as the title.
     */
    fun title(templateId: String): String =
        StylePersonaTemplateCatalog.template(templateId)?.defaultName ?: templateId

    /**
     * Literal-text twin of briefPlaceholderRes with the same fourteen ids; any other id, such as
     * "personal.moments_short", gets the generic example.
     */
    fun briefPlaceholder(templateId: String): String = when (templateId) {
        "personal.daily" -> "例：喜欢记录生活碎片"
        "personal.mood_selfie" -> "记录当下心情，不必描写长相"
        "personal.gathering" -> "例：周末和朋友们聚一聚"
        "personal.ootd" -> "穿搭风格：___"
        "business.operator" -> "记录经营日常，分享产品与体验"
        "business.store_promo" -> "例：店主，每周上新"
        "business.solo_kol" -> "例如：我是独立面包店主理人，分享产品日常"
        "business.blessing_card" -> "例：社区名+物业名，如：阳光花园物业"
        "business.event_notice" -> "例：我们店周末有市集"
        "business.local_sales" -> "例：徐汇本地团购群主"
        "discovery.food_grass" -> "例：吃货一枚，本周第三顿日料了"
        "discovery.travel" -> "例：周末喜欢自驾去周边"
        "discovery.authentic_review" -> "例：忠实顾客，定期打卡"
        "discovery.guide_list" -> "例：整理了市区 8 家手冲馆"
        else -> "例如：训练打卡，不卖课"
    }

    /**
     * Resource-id version of briefPlaceholder; it lists the same ids one for one, and unlisted ids
     * resolve to the generic placeholder resource.
     */
    fun briefPlaceholderRes(templateId: String): Int = when (templateId) {
        "personal.daily" ->
            R.string.social_persona_template_brief_placeholder_personal_daily
        "personal.mood_selfie" ->
            R.string.social_persona_template_brief_placeholder_personal_mood_selfie
        "personal.gathering" ->
            R.string.social_persona_template_brief_placeholder_personal_gathering
        "personal.ootd" ->
            R.string.social_persona_template_brief_placeholder_personal_ootd
        "business.operator" ->
            R.string.social_persona_template_brief_placeholder_business_operator
        "business.store_promo" ->
            R.string.social_persona_template_brief_placeholder_business_store_promo
        "business.solo_kol" ->
            R.string.social_persona_template_brief_placeholder_business_solo_kol
        "business.blessing_card" ->
            R.string.social_persona_template_brief_placeholder_business_blessing_card
        "business.event_notice" ->
            R.string.social_persona_template_brief_placeholder_business_event_notice
        "business.local_sales" ->
            R.string.social_persona_template_brief_placeholder_business_local_sales
        "discovery.food_grass" ->
            R.string.social_persona_template_brief_placeholder_discovery_food_grass
        "discovery.travel" ->
            R.string.social_persona_template_brief_placeholder_discovery_travel
        "discovery.authentic_review" ->
            R.string.social_persona_template_brief_placeholder_discovery_authentic_review
        "discovery.guide_list" ->
            R.string.social_persona_template_brief_placeholder_discovery_guide_list
        else -> R.string.social_persona_template_brief_placeholder_generic
    }

    /**
     * Only three ids have default brief text, and every other id returns an empty string.
     */
    fun briefDefault(templateId: String): String = when (templateId) {
        "personal.moments_short" ->
            "一条一个态度，像随口发朋友圈"
        "personal.mood_selfie" ->
            "记录当下心情，不必描写长相"
        "business.solo_kol" ->
            "我是独立面包店主理人，分享店铺日常和产品背后的故事。"
        else -> ""
    }

    /** Discovery templates and a few business templates show the AI tip footer card. */
    fun supportsBriefFooter(templateId: String): Boolean =
        templateId.startsWith("discovery.") ||
            templateId == "business.blessing_card" ||
            templateId == "business.event_notice" ||
            templateId == "business.local_sales"

    /**
     * supportsBriefFooter accepts any id starting with "discovery.", but only four discovery ids
     * have their own tip here; any other discovery id shows the generic advice in the else branch.
     */
    fun briefFooter(templateId: String): String = when (templateId) {
        "discovery.guide_list" ->
            "清单主题越清楚，条目越准确。"
        "discovery.travel" ->
            "写目的地和天数，AI 不会编错地点。"
        "discovery.authentic_review" ->
            "真实体验就是最好的文案。"
        "discovery.food_grass" ->
            "店名/菜名越具体，AI 写越准。"
        "business.local_sales" ->
            "区域/配送条件必填，否则 AI 会编"
        "business.blessing_card" ->
            "节日/社区名必填，否则 AI 只能用「社区」代称。"
        "business.event_notice" ->
            "时间/地点越清楚，通知越可信。"
        else -> "建议简述：你是谁、发什么内容、经营理念。勿填手机号/地址等个人信息。"
    }

    /**
     * The fallback does not name a resource in this table; it delegates to
     * PublishContextEditorCopy.briefFooterRes(), so the generic footer is shared with that editor.
     */
    fun briefFooterRes(templateId: String): Int = when (templateId) {
        "discovery.guide_list" ->
            R.string.social_persona_template_brief_footer_discovery_guide_list
        "discovery.travel" ->
            R.string.social_persona_template_brief_footer_discovery_travel
        "discovery.authentic_review" ->
            R.string.social_persona_template_brief_footer_discovery_authentic_review
        "discovery.food_grass" ->
            R.string.social_persona_template_brief_footer_discovery_food_grass
        "business.local_sales" ->
            R.string.social_persona_template_brief_footer_business_local_sales
        "business.blessing_card" ->
            R.string.social_persona_template_brief_footer_business_blessing_card
        "business.event_notice" ->
            R.string.social_persona_template_brief_footer_business_event_notice
        else -> PublishContextEditorCopy.briefFooterRes()
    }

    /**
     * The template's own style examples win; the suggestion pool, queried by caption archetype and
     * template id, is used only when no profile example has non-blank text.
     */
    fun previewExampleTexts(template: StylePersonaTemplate): List<String> {
        val fromProfile = template.profile.styleExamples
            .map { it.text }
            .filter { it.isNotBlank() }
        // For example, profile examples "" and " " are both filtered out, so the list is empty and
        // control falls through to the pool. Blank pool entries are also dropped, so the result
        // can still be empty.
        if (fromProfile.isNotEmpty()) return fromProfile
        return StyleExampleSuggestionPool.suggestions(
            template.profile.captionArchetype,
            template.id,
        ).map { it.text }.filter { it.isNotBlank() }
    }

}
