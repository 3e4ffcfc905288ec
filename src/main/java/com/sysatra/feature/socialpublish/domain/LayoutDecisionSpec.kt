package com.sysatra.feature.socialpublish.domain

/**
 * The fill order starts at the hero slot 4, the centre of a row-major 3×3 grid. It then takes
 * corners 0, 2, 6, 8, then edges 1, 3, 5, 7.
 */
object LayoutDecisionSpec {
    /** Full-bleed cover: portrait favored over landscape. */
    const val COVER_PREFER_PORTRAIT = true

    /** WCAG AA minimum contrast for title vs background. */
    const val MIN_TITLE_CONTRAST_RATIO = 4.5

    /** Subject protection padding: 4%. */
    const val SUBJECT_PROTECT_PADDING = 0.04

    // ── Template self-adaptive ──

    /** Min distance from edges / title corners (~6%). */
    const val TITLE_SAFE_MARGIN_RATIO = 0.06

    /** Grid hero slot index (0…8 in a 3×3 grid). */
    const val MOMENTS_GRID_HERO_SLOT_INDEX = 4

    /**
     * Hero-slot bonuses: a face (10) outweighs people (5), which outweigh pets (3).
     */
    const val MOMENTS_GRID_HERO_PEOPLE_BONUS = 5.0
    const val MOMENTS_GRID_HERO_PET_BONUS = 3.0
    const val MOMENTS_GRID_HERO_AESTHETIC_WEIGHT = 2.0
    const val MOMENTS_GRID_HERO_FACE_BONUS = 10.0

    /** Large → small cell assignment order for remaining images */
    val MOMENTS_GRID_FILL_SLOT_ORDER: List<Int> = listOf(4, 0, 2, 6, 8, 1, 3, 5, 7)
}
