package com.sysatra.feature.socialpublish.domain

/**
 * Sample sentences offered as style examples, drawn from the questionnaire's fallback examples:
 * those of the given archetype first, then the others, at most three.
 */
object StyleExampleSuggestionPool {
    data class Suggestion(
        val text: String,
        val archetype: SocialCaptionArchetype,
    )

    /** The template id does not narrow the pool; every template of an archetype gets the same. */
    fun suggestions(
        archetype: SocialCaptionArchetype,
        sourceTemplateId: String?,
    ): List<Suggestion> =
        StylePersonaQuestionnaireBank.fallbackExamples(archetype).map { Suggestion(it.text, it.archetype) }
}
