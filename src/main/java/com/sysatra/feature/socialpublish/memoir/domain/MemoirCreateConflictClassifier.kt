package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Tells whether a memoir-creation conflict response body carries the
 * first-generation-used error code.
 */
internal object MemoirCreateConflictClassifier {
    const val FIRST_GENERATION_USED_CODE = "memoir_first_generation_used"

    /**
     * Substring match, so the code counts wherever it appears in the body; an empty body is never
     * a match.
     */
    fun isFirstGenerationUsedConflict(body: String): Boolean =
        body.contains(FIRST_GENERATION_USED_CODE)
}
