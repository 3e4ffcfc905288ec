package com.sysatra.feature.albums

/**
 * Bridges user keywords to stored vision labels for smart auto-collect and album suggestions.
 * It only matches photo content.
 */
object AlbumContentDimensionMatcher {

    data class Dimension(
        val id: String,
        val displayName: String,
        /** User-facing aliases (zh/en) for typing and alias contains/equals matching. */
        val aliases: List<String>,
        /** Needles matched against the vision top labels JSON (label names and synonyms). */
        val labelNeedles: List<String>,
    )

    /**
     * Order matters: after exact alias matches, the first dimension with a matching alias wins, so "宠物食物" maps to food, not
     * pet.
     */
    val all: List<Dimension> = listOf(
        Dimension(
            id = "food",
            displayName = "美食",
            aliases = listOf("食物", "面包", "美食", "food", "meal", "bread"),
            labelNeedles = listOf("food", "baked goods", "dish", "meal", "snack"),
        ),
        Dimension(
            id = "pet",
            displayName = "宠物",
            aliases = listOf("狗", "猫", "宠物", "dog", "cat", "pet", "animal"),
            labelNeedles = listOf("dog", "cat", "pet", "animal"),
        ),
        Dimension(
            id = "baby",
            displayName = "宝宝",
            aliases = listOf("宝宝", "娃", "婴儿", "baby", "child", "infant", "toddler"),
            labelNeedles = listOf("baby", "child", "infant"),
        ),
        Dimension(
            id = "seaside",
            displayName = "海边",
            aliases = listOf("海边", "沙滩", "大海", "beach", "ocean", "sea", "coast", "shore"),
            labelNeedles = listOf("beach", "ocean", "sea", "coast"),
        ),
        Dimension(
            id = "scenery",
            displayName = "风景",
            aliases = listOf("山", "风景", "mountain", "landscape", "sky", "sunset"),
            labelNeedles = listOf("mountain", "sky", "landscape", "outdoor", "sunset", "nature"),
        ),
        Dimension(
            id = "flower",
            displayName = "花卉",
            aliases = listOf("花", "植物", "flower", "plant", "flora", "garden"),
            labelNeedles = listOf("flower", "plant", "flora"),
        ),
        Dimension(
            id = "party",
            displayName = "聚会",
            aliases = listOf("婚礼", "聚会", "派对", "wedding", "party", "celebration"),
            labelNeedles = listOf("wedding", "party", "celebration", "event"),
        ),
        Dimension(
            id = "indoor",
            displayName = "室内",
            aliases = listOf("室内", "屋内", "房间", "indoor", "interior", "bedroom", "room"),
            labelNeedles = listOf("interior", "bedroom", "living_room", "room", "indoor"),
        ),
        Dimension(
            id = "travel",
            displayName = "旅行",
            aliases = listOf(
                "旅行", "旅游", "出游", "度假",
                "vacation", "trip", "travel", "tourism",
            ),
            labelNeedles = listOf("travel", "vacation", "tourism", "landmark", "monument", "suitcase", "luggage"),
        ),
        Dimension(
            id = "airport",
            displayName = "机场",
            aliases = listOf("机场", "航站楼", "airport", "terminal", "airfield"),
            labelNeedles = listOf("airport", "airplane", "aircraft", "terminal", "runway", "jet"),
        ),
    )

    /**
     * Canonical dimension id for smart auto-collect / suggestions (e.g. 食物 → "food").
     * Returns null when the keyword does not map to a content dimension.
     */
    fun contentDimensionId(keyword: String): String? {
        val trimmed = keyword.trim()
        if (trimmed.isEmpty()) return null
        return when {
            // These give the same ids the alias scan would give; they only skip the scan.
            trimmed.equals("食物", ignoreCase = true) || trimmed.equals("food", ignoreCase = true) -> "food"
            trimmed.equals("宝宝", ignoreCase = true) || trimmed.equals("baby", ignoreCase = true) -> "baby"
            else -> (all.firstOrNull { dimension ->
                dimension.aliases.any { alias -> alias.trim().equals(trimmed, ignoreCase = true) }
            } ?: all.firstOrNull { dimension ->
                dimension.aliases.any { alias -> aliasMatches(trimmed, alias) }
            })?.id
        }
    }

    fun dimensionById(id: String): Dimension? =
        all.firstOrNull { it.id == id }

    /**
     * Unlike contentDimensionId, this returns every match: "宠物食物" gives food and pet.
     */
    fun matchedDimensions(query: String): List<Dimension> =
        all.filter { dimension ->
            dimension.aliases.any { alias -> aliasMatches(query, alias) }
        }

    fun matchesContentKeyword(keyword: String, visionTopLabelsJSON: String?): Boolean {
        // An unmapped keyword never matches, whatever the labels are.
        val dimensionId = contentDimensionId(keyword) ?: return false
        val dimension = dimensionById(dimensionId) ?: return false
        return recordMatchesDimension(visionTopLabelsJSON, dimension)
    }

    fun recordMatchesDimension(visionTopLabelsJSON: String?, dimension: Dimension): Boolean {
        // This is a whole-word test on the lowercased JSON text, not on parsed labels; underscores
        // count as word breaks, so the needle "room" also matches "living_room".
        val labels = visionTopLabelsJSON?.lowercase().orEmpty()
        // A null or empty labels JSON never matches.
        if (labels.isEmpty()) return false
        return dimension.labelNeedles.any { needle ->
            Regex("(?<![a-z])" + Regex.escape(needle.lowercase()) + "s?(?![a-z])").containsMatchIn(labels)
        }
    }

    fun aliasMatches(query: String, alias: String): Boolean {
        val q = query.trim()
        val a = alias.trim()
        // A blank query or alias never matches.
        if (q.isEmpty() || a.isEmpty()) return false
        if (q.equals(a, ignoreCase = true)) return true
        // Only the alias has to appear inside the query: "海边照片" matches "海边", but "be" does not
        // match "beach".
        if (q.contains(a, ignoreCase = true)) return true
        if (a.length <= 2) {
            return q.startsWith(a, ignoreCase = true) || q.endsWith(a, ignoreCase = true)
        }
        return false
    }
}
