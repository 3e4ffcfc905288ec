/*
 * Defines, for each long-form article style, which supplementary key-fact fields a user may fill
 * in, and turns stored values into prompt text. fields picks a fixed list by style.
 * sanitizedValues walks that list in order, keeps the first stored value for each id, trims it,
 * drops blanks and values that picker-backed fields cannot parse, and truncates to maxChars.
 * promptLines uses sanitizedValues and displayPromptValue to emit a header line plus one "-
 * label：value" line per kept field, and the picker helpers expose the same enum-backed fields to
 * the editing UI. The lists are read-only vals returned as-is, so every call hands back the same
 * instances.
 */
package com.sysatra.feature.socialpublish.domain

object LongformSupplementaryFieldSpec {
    /**
     * First line of every non-empty prompt block; promptLines emits it only when at least one
     * value survives sanitizing.
     */
    const val PROMPT_HEADER = "补充信息"

    /**
     * Field ids are the keys that KeyFactValue.id must match. FIELD_SEASON is shared by the
     * travelogue and hiking lists, so a season value carries over when the style switches between
     * those two.
     */
    const val FIELD_HOTEL_NAME = "hotel_name"
    const val FIELD_MEMBER_TIER = "member_tier"
    const val FIELD_ROOM_TYPE = "room_type"
    const val FIELD_BOOKING_CHANNEL = "booking_channel"
    const val FIELD_STAY_DATE = "stay_date"
    const val FIELD_FLIGHT_NUMBER = "flight_number"
    const val FIELD_CABIN_CLASS = "cabin_class"
    const val FIELD_ROUTE_FROM = "route_from"
    const val FIELD_ROUTE_TO = "route_to"
    const val FIELD_AIRCRAFT_TYPE = "aircraft_type"
    const val FIELD_AIRLINE_STATUS = "airline_status"
    const val FIELD_FLIGHT_DATE = "flight_date"
    const val FIELD_DESTINATION = "destination"
    const val FIELD_DURATION_DAYS = "duration_days"
    const val FIELD_COMPANION = "companion"
    const val FIELD_BUDGET = "budget"
    const val FIELD_SEASON = "season"
    const val FIELD_RESTAURANT_NAME = "restaurant_name"
    const val FIELD_CUISINE_TYPE = "cuisine_type"
    const val FIELD_PER_PERSON = "per_person"
    const val FIELD_RECOMMENDED_DISHES = "recommended_dishes"
    const val FIELD_TRAIL_NAME = "trail_name"
    const val FIELD_DIFFICULTY = "difficulty"
    const val FIELD_DISTANCE_KM = "distance_km"
    const val FIELD_GEAR = "gear"
    const val FIELD_EVENT_NAME = "event_name"
    const val FIELD_EVENT_TYPE = "event_type"
    const val FIELD_VENUE = "venue"
    const val FIELD_LINEUP = "lineup"
    const val FIELD_EVENT_DATE = "event_date"
    const val FIELD_BACKGROUND = "background"

    /**
     * Each list's order is the order in which fields are sanitized and emitted in prompts. The
     * fourth argument caps the stored length in characters, so a 40-character hotel name is cut to
     * 30.
     */
    private val hotelReviewFields = listOf(
        field(FIELD_HOTEL_NAME, "酒店名称", "如 东京柏悦酒店", 30, KeyFactPriority.CRITICAL),
        field(FIELD_MEMBER_TIER, "会员等级", "白板", 30, KeyFactPriority.CRITICAL),
        field(FIELD_ROOM_TYPE, "入住房型", "如 柏悦套房 / 升级至行政房", 30, KeyFactPriority.HELPFUL),
        field(FIELD_BOOKING_CHANNEL, "预订渠道", "官网", 30, KeyFactPriority.HELPFUL),
        field(FIELD_STAY_DATE, "入住日期", "如 2025-07-15", 20, KeyFactPriority.OPTIONAL),
    )

    private val flightReportFields = listOf(
        field(FIELD_FLIGHT_NUMBER, "航班号", "如 CA1234", 10, KeyFactPriority.CRITICAL),
        field(FIELD_CABIN_CLASS, "舱位", "经济舱", 30, KeyFactPriority.CRITICAL),
        field(FIELD_ROUTE_FROM, "出发", "如 PVG", 10, KeyFactPriority.CRITICAL),
        field(FIELD_ROUTE_TO, "到达", "如 HND", 10, KeyFactPriority.CRITICAL),
        field(FIELD_AIRCRAFT_TYPE, "机型", "如 A350-900", 15, KeyFactPriority.HELPFUL),
        field(FIELD_AIRLINE_STATUS, "常旅客等级", "无", 30, KeyFactPriority.HELPFUL),
        field(FIELD_FLIGHT_DATE, "日期", "如 2025-07-15", 20, KeyFactPriority.OPTIONAL),
    )

    private val travelogueFields = listOf(
        field(FIELD_DESTINATION, "目的地", "如 京都", 30, KeyFactPriority.CRITICAL),
        field(FIELD_DURATION_DAYS, "天数", "3", 10, KeyFactPriority.CRITICAL),
        field(FIELD_COMPANION, "同行", "独行", 30, KeyFactPriority.HELPFUL),
        field(FIELD_BUDGET, "人均预算", "如 5000-8000", 15, KeyFactPriority.HELPFUL),
        field(FIELD_SEASON, "季节", "春季", 30, KeyFactPriority.OPTIONAL),
    )

    private val restaurantReviewFields = listOf(
        field(FIELD_RESTAURANT_NAME, "餐厅名称", "如 鮨一", 30, KeyFactPriority.CRITICAL),
        field(FIELD_CUISINE_TYPE, "菜系", "日料", 30, KeyFactPriority.CRITICAL),
        field(FIELD_PER_PERSON, "人均", "如 800", 10, KeyFactPriority.HELPFUL),
        field(FIELD_RECOMMENDED_DISHES, "推荐菜", "如 海胆丼、金枪鱼大腹", 50, KeyFactPriority.HELPFUL),
    )

    private val hikingReportFields = listOf(
        field(FIELD_TRAIL_NAME, "线路名称", "如 虎跳峡高路", 30, KeyFactPriority.CRITICAL),
        field(FIELD_DIFFICULTY, "难度", "中等", 30, KeyFactPriority.CRITICAL),
        field(FIELD_DISTANCE_KM, "距离(km)", "如 15", 10, KeyFactPriority.HELPFUL),
        field(FIELD_SEASON, "季节", "秋季", 30, KeyFactPriority.HELPFUL),
        field(FIELD_GEAR, "装备", "如 登山鞋、冲锋衣", 50, KeyFactPriority.OPTIONAL),
    )

    private val eventReportFields = listOf(
        field(FIELD_EVENT_NAME, "活动名称", "如 周杰伦演唱会", 30, KeyFactPriority.CRITICAL),
        field(FIELD_EVENT_TYPE, "活动类型", "演唱会", 30, KeyFactPriority.CRITICAL),
        field(FIELD_VENUE, "场馆", "如 上海体育场", 30, KeyFactPriority.HELPFUL),
        field(FIELD_LINEUP, "阵容/嘉宾", "如 周杰伦、张学友", 50, KeyFactPriority.HELPFUL),
        field(FIELD_EVENT_DATE, "日期", "如 2025-07-15", 20, KeyFactPriority.OPTIONAL),
    )

    /**
     * OTHER has a single free-text field with the largest cap, 200; isMultilineField singles out
     * this same field.
     */
    private val otherFields = listOf(
        field(FIELD_BACKGROUND, "背景信息", "自由描述内容的背景", 200, KeyFactPriority.HELPFUL),
    )

    /**
     * The when is exhaustive over LongformArticleStyle, so adding a style fails to compile until a
     * list is chosen here.
     */
    fun fields(style: LongformArticleStyle): List<KeyFactFieldSpec> = when (style) {
        LongformArticleStyle.HOTEL_REVIEW -> hotelReviewFields
        LongformArticleStyle.FLIGHT_REPORT -> flightReportFields
        LongformArticleStyle.TRAVELOGUE -> travelogueFields
        LongformArticleStyle.RESTAURANT_REVIEW -> restaurantReviewFields
        LongformArticleStyle.HIKING_REPORT -> hikingReportFields
        LongformArticleStyle.EVENT_REPORT -> eventReportFields
        LongformArticleStyle.OTHER -> otherFields
    }

    /**
     * Each of the seven styles maps to a non-empty list, so this is true for all of them.
     */
    fun hasFields(style: LongformArticleStyle): Boolean = fields(style).isNotEmpty()

    /**
     * Returns (rawValue, displayName) pairs in enum order for the nine picker-backed fields and
     * null for free-text fields, which lets the UI choose between a picker and a text box. The
     * list is rebuilt on every call.
     */
    fun pickerOptions(fieldId: String): List<Pair<String, String>>? = when (fieldId) {
        FIELD_COMPANION -> LongformCompanion.entries.map { it.rawValue to it.displayName }
        FIELD_SEASON -> LongformSeason.entries.map { it.rawValue to it.displayName }
        FIELD_CUISINE_TYPE -> LongformCuisineType.entries.map { it.rawValue to it.displayName }
        FIELD_CABIN_CLASS -> LongformCabinClass.entries.map { it.rawValue to it.displayName }
        FIELD_AIRLINE_STATUS -> LongformAirlineStatus.entries.map { it.rawValue to it.displayName }
        FIELD_EVENT_TYPE -> LongformEventType.entries.map { it.rawValue to it.displayName }
        FIELD_MEMBER_TIER -> LongformMemberTier.entries.map { it.rawValue to it.displayName }
        FIELD_BOOKING_CHANNEL -> LongformBookingChannel.entries.map { it.rawValue to it.displayName }
        FIELD_DIFFICULTY -> LongformDifficulty.entries.map { it.rawValue to it.displayName }
        else -> null
    }

    /**
     * Only the hotel and restaurant name fields count as POI fields.
     */
    fun isPoiField(fieldId: String): Boolean =
        fieldId == FIELD_HOTEL_NAME || fieldId == FIELD_RESTAURANT_NAME

    fun isMultilineField(fieldId: String): Boolean = fieldId == FIELD_BACKGROUND

    fun isNumberPadField(fieldId: String): Boolean = fieldId == FIELD_DURATION_DAYS

    /**
     * Output follows spec order, not input order, and ids missing from the style's spec are
     * dropped. With duplicate ids, firstOrNull takes the first entry, so a later duplicate is
     * ignored even when the first one is blank.
     */
    fun sanitizedValues(values: List<KeyFactValue>, style: LongformArticleStyle): List<KeyFactValue> {
        val specs = fields(style)
        if (specs.isEmpty()) return emptyList()

        val result = mutableListOf<KeyFactValue>()
        specs.forEach { spec ->
            val stored = values.firstOrNull { it.id == spec.id } ?: return@forEach
            val trimmed = stored.value.trim()
            // Checks run on the trimmed value before truncation, so "  abc  " is tested as "abc",
            // and an enum raw value is validated whole.
            if (trimmed.isEmpty() || !isValidStoredValue(spec.id, trimmed)) return@forEach
            // take counts UTF-16 chars, so a 35-character hotel name keeps its first 30.
            result.add(KeyFactValue(id = spec.id, value = trimmed.take(spec.maxChars)))
        }
        return result
    }

    /**
     * from is not read, and the result depends only on the target style's spec. Moving from
     * HIKING_REPORT to TRAVELOGUE keeps season but discards trail name, difficulty, distance and
     * gear.
     */
    fun migratedValues(
        values: List<KeyFactValue>,
        from: LongformArticleStyle,
        to: LongformArticleStyle,
    ): List<KeyFactValue> = sanitizedValues(values, to)

    /**
     * Returns an empty list rather than a lone header when nothing survives sanitizing.
     */
    fun promptLines(values: List<KeyFactValue>, style: LongformArticleStyle): List<String> {
        val clean = sanitizedValues(values, style)
        if (clean.isEmpty()) return emptyList()

        val specMap = fields(style).associate { it.id to it.label }
        val lines = mutableListOf(PROMPT_HEADER)
        clean.forEach { value ->
            val label = specMap[value.id] ?: value.id
            lines.add("- $label：${displayPromptValue(value.id, value.value)}")
        }
        return lines
    }

    /**
     * Enum-backed fields map a raw value to its display name via fromRaw and fall back to the raw
     * string when fromRaw returns null. Duration gets a day suffix, so "3" becomes "3天". All other
     * fields pass through unchanged.
     */
    fun displayPromptValue(fieldId: String, rawValue: String): String = when (fieldId) {
        FIELD_COMPANION -> LongformCompanion.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_SEASON -> LongformSeason.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_CUISINE_TYPE -> LongformCuisineType.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_CABIN_CLASS -> LongformCabinClass.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_AIRLINE_STATUS -> LongformAirlineStatus.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_DURATION_DAYS -> if (rawValue.isEmpty()) "" else "${rawValue}天"
        FIELD_EVENT_TYPE -> LongformEventType.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_MEMBER_TIER -> LongformMemberTier.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_BOOKING_CHANNEL -> LongformBookingChannel.fromRaw(rawValue)?.displayName ?: rawValue
        FIELD_DIFFICULTY -> LongformDifficulty.fromRaw(rawValue)?.displayName ?: rawValue
        else -> rawValue
    }

    /**
     * Returns a display name only when rawValue is one of the field's picker options. Free-text
     * fields such as duration_days always yield null, because pickerOptions returns null for them
     * and the comparison with true turns that into false.
     */
    fun pickerDisplayName(fieldId: String, rawValue: String): String? {
        if (rawValue.isEmpty()) return null
        val display = displayPromptValue(fieldId, rawValue)
        return if (pickerOptions(fieldId)?.any { it.first == rawValue } == true) display else null
    }

    /**
     * Picker-backed fields accept only values that fromRaw recognizes, and every other field
     * accepts any non-empty text. This covers the same nine ids as pickerOptions, so a stored
     * value that passes here also appears as a picker option.
     */
    private fun isValidStoredValue(fieldId: String, rawValue: String): Boolean = when (fieldId) {
        FIELD_COMPANION -> LongformCompanion.fromRaw(rawValue) != null
        FIELD_SEASON -> LongformSeason.fromRaw(rawValue) != null
        FIELD_CUISINE_TYPE -> LongformCuisineType.fromRaw(rawValue) != null
        FIELD_CABIN_CLASS -> LongformCabinClass.fromRaw(rawValue) != null
        FIELD_AIRLINE_STATUS -> LongformAirlineStatus.fromRaw(rawValue) != null
        FIELD_EVENT_TYPE -> LongformEventType.fromRaw(rawValue) != null
        FIELD_MEMBER_TIER -> LongformMemberTier.fromRaw(rawValue) != null
        FIELD_BOOKING_CHANNEL -> LongformBookingChannel.fromRaw(rawValue) != null
        FIELD_DIFFICULTY -> LongformDifficulty.fromRaw(rawValue) != null
        else -> true
    }

    /**
     * Named-argument wrapper that keeps the spec lists above positional and compact.
     */
    private fun field(
        id: String,
        label: String,
        placeholder: String,
        maxChars: Int,
        priority: KeyFactPriority,
    ) = KeyFactFieldSpec(
        id = id,
        label = label,
        placeholder = placeholder,
        maxChars = maxChars,
        priority = priority,
    )
}
