/*
 * Maps key-fact field ids to Android string resource ids for labels and placeholders. It also
 * keeps the section-level copy both as resource ids and as inline Chinese literals. Callers pass a
 * KeyFactFieldSpec id into labelRes or placeholderRes and resolve the returned Int through Android
 * resources. The two lookups cover the same id set and fall back the same way. The object holds no
 * state, so its members can be called in any order, and the const literals, including the prompt
 * header, are read directly without going through resources.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R

/**
 * 关键事实字段的展示文案。
 *
 * - 段落标题、建议填写标记与段落说明通过 `*Res()` 返回 [R.string] 资源 id。
 * - `labelRes(id: String)` 与 `placeholderRes(id: String)` 按 [KeyFactFieldSpec.id]
 *   返回对应的 R.string.social_draft_keyFact_*;未知 id 回退到段落标题资源。
 * - 同时保留各字段的中文字面值常量。
 */
object KeyFactCopy {
    // 段落级别的三个制式文案。
    fun sectionTitleRes(): Int = R.string.social_draft_keyFact_section_title

    /**
     * Returns the resource for the marker shown next to suggested fields. SUGGESTED holds a
     * matching inline literal, but the two are separate values, so editing one leaves the other
     * unchanged.
     */
    fun suggestedRes(): Int = R.string.social_draft_keyFact_suggested

    fun sectionFooterRes(): Int = R.string.social_draft_keyFact_section_footer

    // 关键事实段落在提示词中的段落头。
    const val PROMPT_HEADER: String = "关键事实（仅可使用下列已确认信息；未列出的名称/价格/菜品/时间禁止编造）："

    /**
     * Inline counterpart of sectionTitleRes. For unknown ids the lookups return the resource id,
     * not this constant.
     */
    const val SECTION_TITLE: String = "补充关键信息"

    const val SECTION_FOOTER: String = "选填。填写真实信息可避免 AI 编造店名、价格等细节。"

    const val SUGGESTED: String = "建议填写"

    // 按字段 id 取 label 资源;未知 id 回退到段落标题。
    fun labelRes(id: String): Int = when (id) {
        "shop_name" -> R.string.social_draft_keyFact_shop_name_label
        "dishes" -> R.string.social_draft_keyFact_dishes_label
        "avg_price" -> R.string.social_draft_keyFact_avg_price_label
        "min_order" -> R.string.social_draft_keyFact_min_order_label
        "offer" -> R.string.social_draft_keyFact_offer_label
        "target_name" -> R.string.social_draft_keyFact_target_name_label
        "price_or_duration" -> R.string.social_draft_keyFact_price_or_duration_label
        "signup" -> R.string.social_draft_keyFact_signup_label
        "delivery_area" -> R.string.social_draft_keyFact_delivery_area_label
        "highlight" -> R.string.social_draft_keyFact_operator_highlight_label
        "event_name" -> R.string.social_draft_keyFact_event_name_label
        "event_time" -> R.string.social_draft_keyFact_event_time_label
        "transport" -> R.string.social_draft_keyFact_transport_label
        "cutoff_time" -> R.string.social_draft_keyFact_cutoff_time_label
        "destination" -> R.string.social_draft_keyFact_destination_label
        "days" -> R.string.social_draft_keyFact_days_label
        "experience" -> R.string.social_draft_keyFact_experience_label
        "campaign_name" -> R.string.social_draft_keyFact_campaign_name_label
        "event_place" -> R.string.social_draft_keyFact_event_place_label
        "campaign_time" -> R.string.social_draft_keyFact_campaign_time_label
        "theme" -> R.string.social_draft_keyFact_theme_label
        "business_name" -> R.string.social_draft_keyFact_operator_business_name_label
        "item_count" -> R.string.social_draft_keyFact_item_count_label
        else -> R.string.social_draft_keyFact_section_title
    }

    /**
     * Mirrors labelRes branch for branch, so each new field id needs an entry in both functions.
     * Matching is exact string equality, so an id such as "Shop_Name", or one with trailing
     * spaces, misses every branch and gets the section title as its placeholder.
     */
    fun placeholderRes(id: String): Int = when (id) {
        "shop_name" -> R.string.social_draft_keyFact_shop_name_placeholder
        "dishes" -> R.string.social_draft_keyFact_dishes_placeholder
        "avg_price" -> R.string.social_draft_keyFact_avg_price_placeholder
        "min_order" -> R.string.social_draft_keyFact_min_order_placeholder
        "offer" -> R.string.social_draft_keyFact_offer_placeholder
        "target_name" -> R.string.social_draft_keyFact_target_name_placeholder
        "price_or_duration" -> R.string.social_draft_keyFact_price_or_duration_placeholder
        "signup" -> R.string.social_draft_keyFact_signup_placeholder
        "delivery_area" -> R.string.social_draft_keyFact_delivery_area_placeholder
        "highlight" -> R.string.social_draft_keyFact_operator_highlight_placeholder
        "event_name" -> R.string.social_draft_keyFact_event_name_placeholder
        "event_time" -> R.string.social_draft_keyFact_event_time_placeholder
        "transport" -> R.string.social_draft_keyFact_transport_placeholder
        "cutoff_time" -> R.string.social_draft_keyFact_cutoff_time_placeholder
        "destination" -> R.string.social_draft_keyFact_destination_placeholder
        "days" -> R.string.social_draft_keyFact_days_placeholder
        "experience" -> R.string.social_draft_keyFact_experience_placeholder
        "campaign_name" -> R.string.social_draft_keyFact_campaign_name_placeholder
        "event_place" -> R.string.social_draft_keyFact_event_place_placeholder
        "campaign_time" -> R.string.social_draft_keyFact_campaign_time_placeholder
        "theme" -> R.string.social_draft_keyFact_theme_placeholder
        "business_name" -> R.string.social_draft_keyFact_operator_business_name_placeholder
        "item_count" -> R.string.social_draft_keyFact_item_count_placeholder
        else -> R.string.social_draft_keyFact_section_title
    }

    // 各字段 label / placeholder 的中文字面值。
    const val SHOP_NAME_LABEL: String = "店名"

    /**
     * Each field pairs a LABEL constant with a PLACEHOLDER constant. Every placeholder starts with
     * 例： followed by sample text.
     */
    const val SHOP_NAME_PLACEHOLDER: String = "例：鮨一"

    const val DISHES_LABEL: String = "推荐菜/点的菜"

    const val DISHES_PLACEHOLDER: String = "例：海胆丼、天妇罗"

    const val AVG_PRICE_LABEL: String = "人均"

    const val AVG_PRICE_PLACEHOLDER: String = "例：¥800"

    const val MIN_ORDER_LABEL: String = "起送/包邮条件"

    const val MIN_ORDER_PLACEHOLDER: String = "例：满 98 包邮"

    const val OFFER_LABEL: String = "优惠要点"

    const val OFFER_PLACEHOLDER: String = "例：第二件半价"

    const val TARGET_NAME_LABEL: String = "店名/体验对象"

    const val TARGET_NAME_PLACEHOLDER: String = "例：某某按摩"

    const val PRICE_OR_DURATION_LABEL: String = "价格/时长"

    /**
     * The slash separates two alternatives, matching the combined price_or_duration id.
     */
    const val PRICE_OR_DURATION_PLACEHOLDER: String = "例：¥398 / 60 分钟"

    const val SIGNUP_LABEL: String = "报名方式"

    const val SIGNUP_PLACEHOLDER: String = "例：私信报名 / 扫码"

    const val DELIVERY_AREA_LABEL: String = "配送区域"

    const val DELIVERY_AREA_PLACEHOLDER: String = "例：徐汇+静安可送"

    /**
     * Backs the id "highlight". The OPERATOR_ prefix appears in the constant and resource names
     * but not in the field id, so searching by id will not find this pair.
     */
    const val OPERATOR_HIGHLIGHT_LABEL: String = "本次亮点"

    const val OPERATOR_HIGHLIGHT_PLACEHOLDER: String = "例：海景大床房 · 含早 ¥688"

    /**
     * EVENT_NAME_LABEL and CAMPAIGN_NAME_LABEL hold the same text, as do EVENT_TIME_LABEL and
     * CAMPAIGN_TIME_LABEL. A label string therefore cannot tell these field ids apart, so key on
     * the id.
     */
    const val EVENT_NAME_LABEL: String = "活动名"

    const val EVENT_NAME_PLACEHOLDER: String = "例：社区亲子市集"

    const val EVENT_TIME_LABEL: String = "活动时间"

    const val EVENT_TIME_PLACEHOLDER: String = "例：周日 14:00–17:00"

    const val TRANSPORT_LABEL: String = "交通方式"

    const val TRANSPORT_PLACEHOLDER: String = "例：自驾"

    const val CUTOFF_TIME_LABEL: String = "截单时间"

    const val CUTOFF_TIME_PLACEHOLDER: String = "例：今晚 8 点截单"

    const val DESTINATION_LABEL: String = "目的地"

    const val DESTINATION_PLACEHOLDER: String = "例：大理"

    const val DAYS_LABEL: String = "游玩天数"

    const val DAYS_PLACEHOLDER: String = "例：3 天 2 晚"

    const val EXPERIENCE_LABEL: String = "体验项目"

    const val EXPERIENCE_PLACEHOLDER: String = "例：精油 60 分钟"

    const val CAMPAIGN_NAME_LABEL: String = "活动名"

    const val CAMPAIGN_NAME_PLACEHOLDER: String = "例：周末买一送一"

    const val EVENT_PLACE_LABEL: String = "地点"

    const val EVENT_PLACE_PLACEHOLDER: String = "例：中心花园草坪"

    const val CAMPAIGN_TIME_LABEL: String = "活动时间"

    const val CAMPAIGN_TIME_PLACEHOLDER: String = "例：本周六日 10:00–18:00"

    const val THEME_LABEL: String = "主题"

    const val THEME_PLACEHOLDER: String = "例：北京胡同咖啡地图"

    /**
     * Backs the id "business_name". As with the highlight pair, the constant carries an OPERATOR_
     * prefix that the id lacks.
     */
    const val OPERATOR_BUSINESS_NAME_LABEL: String = "店名/品牌"

    const val OPERATOR_BUSINESS_NAME_PLACEHOLDER: String = "例：听海民宿"

    /**
     * item_count is also the last explicit branch in both lookups before the fallback.
     */
    const val ITEM_COUNT_LABEL: String = "覆盖数量"

    const val ITEM_COUNT_PLACEHOLDER: String = "例：8 家"
}
