/*
 * Jump targets keyed by question codes; fromRaw returns null unless the code matches exactly, case
 * included.
 */
package com.sysatra.feature.socialpublish.domain

/** 精简填写跳转目标 */
enum class QuestionnaireEscapeTarget(val rawValue: String) {
    OPENING("Q5"),
    SENTENCE("Q6"),
    VOICE("Q7"),
    ENDING("Q8"),
    EMOJI("Q10"),
    ;

    companion object {
        fun fromRaw(raw: String): QuestionnaireEscapeTarget? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
