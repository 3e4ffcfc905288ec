/*
 * Holds, for each of eight supported template ids, an ordered list of key-fact fields with a
 * label, placeholder, character cap and priority, and turns user-entered values into a cleaned
 * list and prompt lines. fields() is the one lookup the other methods build on: sanitizedValues
 * reads its specs, migratedValues delegates to sanitizedValues for the target template, and
 * promptLines sanitizes first and then labels each value from the same specs. A null or unknown
 * template id gives empty results at every step.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Per-template key-fact prompt spec (domain layer, zero Android dependencies).
 */
object KeyFactSpec {
    /**
     * A template id returns fields only if it is in this set and also has a branch in the when
     * inside fields().
     */
    val supportedTemplateIds: Set<String> = setOf(
        "discovery.food_grass",
        "discovery.authentic_review",
        "discovery.travel",
        "discovery.guide_list",
        "business.store_promo",
        "business.local_sales",
        "business.event_notice",
        "business.operator"
    )

    /**
     * A null id short-circuits to false before the set lookup.
     */
    fun isSupported(templateId: String?): Boolean {
        return templateId != null && templateId in supportedTemplateIds
    }

    fun fields(forTemplateId: String?): List<KeyFactFieldSpec> {
        // A null or unsupported id gives an empty list, so sanitizedValues and promptLines also
        // return empty for it.
        if (forTemplateId == null) return emptyList()
        if (forTemplateId !in supportedTemplateIds) return emptyList()

        // The order inside each list matters, because sanitizedValues emits values in this order
        // and promptLines prints them in the same order.
        return when (forTemplateId) {
            "discovery.food_grass" -> listOf(
                field("shop_name", "店名", "例：鮨一", maxChars = 20, priority = KeyFactPriority.CRITICAL),
                field("dishes", "推荐菜/点的菜", "例：海胆丼、天妇罗", maxChars = 50, priority = KeyFactPriority.HELPFUL),
                field("avg_price", "人均", "例：¥800", maxChars = 10, priority = KeyFactPriority.OPTIONAL)
            )

            "discovery.authentic_review" -> listOf(
                field("target_name", "店名/体验对象", "例：某某按摩", maxChars = 20, priority = KeyFactPriority.CRITICAL),
                field("experience", "体验项目", "例：精油 60 分钟", maxChars = 50, priority = KeyFactPriority.HELPFUL),
                field("price_or_duration", "价格/时长", "例：¥398 / 60 分钟", maxChars = 20, priority = KeyFactPriority.OPTIONAL)
            )

            "discovery.travel" -> listOf(
                field("destination", "目的地", "例：大理", maxChars = 20, priority = KeyFactPriority.CRITICAL),
                field("days", "游玩天数", "例：3 天 2 晚", maxChars = 10, priority = KeyFactPriority.HELPFUL),
                field("transport", "交通方式", "例：自驾", maxChars = 20, priority = KeyFactPriority.OPTIONAL)
            )

            "discovery.guide_list" -> listOf(
                field("theme", "主题", "例：北京胡同咖啡地图", maxChars = 30, priority = KeyFactPriority.CRITICAL),
                field("item_count", "覆盖数量", "例：8 家", maxChars = 10, priority = KeyFactPriority.HELPFUL)
            )

            "business.store_promo" -> listOf(
                field("campaign_name", "活动名", "例：周末买一送一", maxChars = 20, priority = KeyFactPriority.CRITICAL),
                field("campaign_time", "活动时间", "例：本周六日 10:00–18:00", maxChars = 30, priority = KeyFactPriority.HELPFUL),
                field("offer", "优惠要点", "例：第二件半价", maxChars = 30, priority = KeyFactPriority.OPTIONAL)
            )

            "business.local_sales" -> listOf(
                field("delivery_area", "配送区域", "例：徐汇+静安可送", maxChars = 30, priority = KeyFactPriority.CRITICAL),
                field("min_order", "起送/包邮条件", "例：满 98 包邮", maxChars = 20, priority = KeyFactPriority.HELPFUL),
                field("cutoff_time", "截单时间", "例：今晚 8 点截单", maxChars = 20, priority = KeyFactPriority.OPTIONAL)
            )

            "business.event_notice" -> listOf(
                field("event_name", "活动名", "例：社区亲子市集", maxChars = 20, priority = KeyFactPriority.CRITICAL),
                field("event_time", "活动时间", "例：周日 14:00–17:00", maxChars = 30, priority = KeyFactPriority.CRITICAL),
                field("event_place", "地点", "例：中心花园草坪", maxChars = 30, priority = KeyFactPriority.HELPFUL),
                field("signup", "报名方式", "例：私信报名 / 扫码", maxChars = 30, priority = KeyFactPriority.OPTIONAL)
            )

            "business.operator" -> listOf(
                field("business_name", "店名/品牌", "例：听海民宿", maxChars = 20, priority = KeyFactPriority.OPTIONAL),
                field("highlight", "本次亮点", "例：海景大床房 · 含早 ¥688", maxChars = 50, priority = KeyFactPriority.OPTIONAL)
            )

            else -> emptyList()
        }
    }

    /** Trim, drop empties, enforce maxChars. Domain-only (no Android). */
    fun sanitizedValues(values: List<KeyFactValue>, forTemplateId: String?): List<KeyFactValue> {
        // The output follows spec order, not input order, and any value whose id is not in the
        // spec is dropped.
        val specs = fields(forTemplateId)
        if (specs.isEmpty()) return emptyList()

        return buildList {
            for (spec in specs) {
                // If ids are duplicated, only the first matching value is used; a missing or
                // whitespace-only value becomes empty, and "  鮨一  " becomes "鮨一".
                val raw = values.firstOrNull { it.id == spec.id }?.value?.trim().orEmpty()
                if (raw.isEmpty()) continue
                // Truncation is applied after trimming and counts UTF-16 chars, so a 25-char
                // shop_name keeps its first 20.
                add(KeyFactValue(id = spec.id, value = raw.take(spec.maxChars)))
            }
        }
    }

    /** Deterministic migration across template switch: same id → keep (subject to new sanitization). */
    fun migratedValues(
        values: List<KeyFactValue>,
        fromTemplateId: String?,
        toTemplateId: String?
    ): List<KeyFactValue> = sanitizedValues(values, toTemplateId)

    /**
     * Prompt lines listing the confirmed key facts, each labelled by its field spec.
     */
    fun promptLines(values: List<KeyFactValue>, templateId: String?): List<String> {
        // Because values are sanitized first, a template with no non-blank values produces no
        // lines at all, not even the header.
        val sanitized = sanitizedValues(values, templateId)
        if (sanitized.isEmpty()) return emptyList()

        val specs = fields(templateId)
        // Every sanitized id comes from these specs, so the lookup below always finds a label, and
        // the fallback to the raw id is not reached.
        val labelBy = linkedMapOf<String, String>()
        specs.forEach { labelBy[it.id] = it.label }

        return buildList {
            // The header always comes first; for food_grass with shop_name "鮨一" and avg_price
            // "¥800", the header is followed by "- 店名：鮨一" and "- 人均：¥800".
            add("关键事实（仅可使用下列已确认信息；未列出的名称/价格/菜品/时间禁止编造）：")
            sanitized.forEach { value ->
                val label = labelBy[value.id] ?: value.id
                add("- $label：${value.value}")
            }
        }
    }

    /**
     * Passes named arguments through to KeyFactFieldSpec so the tables above stay compact.
     */
    private fun field(
        id: String,
        label: String,
        placeholder: String,
        maxChars: Int,
        priority: KeyFactPriority
    ): KeyFactFieldSpec = KeyFactFieldSpec(
        id = id,
        label = label,
        placeholder = placeholder,
        maxChars = maxChars,
        priority = priority
    )
}
