package com.sysatra.feature.timeline

/**
 * Expands a scenic-area query ("琅琊山风景区") into variants of its core name with each
 * scenic suffix ("琅琊山景区", ...) for locality / place text matching.
 */
internal object SearchPlaceQuery {

    /** Suffixes stripped when looking for a shorter core name. */
    private val scenicForms = listOf(
        "风景名胜区",
        "名胜风景区",
        "旅游度假区",
        "风景区",
        "度假区",
        "旅游区",
        "景区",
    ).sortedByDescending { it.length }

    private const val MIN_CORE_LENGTH = 2

    fun needles(query: String): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Longest suffix first, so "琅琊山风景区" strips "风景区" to core "琅琊山" rather than "景区" to "琅琊山风".
        val form = scenicForms.firstOrNull { q.endsWith(it) } ?: return listOf(q)
        val core = q.dropLast(form.length).trim()
        // A core under two characters keeps only the trimmed query.
        if (core.length < MIN_CORE_LENGTH) return listOf(q)
        val variants = scenicForms.map { core + it }
        // The original query comes first and is never repeated among the variants.
        return (listOf(q) + variants.filter { it != q })
    }

    fun matches(locality: String?, placeText: String?, needles: List<String>): Boolean {
        if (needles.isEmpty()) return false
        val hays = listOfNotNull(
            locality?.takeIf { it.isNotBlank() },
            placeText?.takeIf { it.isNotBlank() },
        )
        // Blank or null fields don't count, so with neither present nothing matches.
        if (hays.isEmpty()) return false
        return needles.any { needle ->
            hays.any { hay -> placeTextContains(needle, hay) }
        }
    }
}
