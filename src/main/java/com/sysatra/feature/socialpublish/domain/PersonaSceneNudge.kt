/*
 * Persona-versus-scene warnings; each case carries the template ids needed to show or act on it.
 */
package com.sysatra.feature.socialpublish.domain

/** 人设与画面冲突时的提示。 */
sealed class PersonaSceneNudge {
    data class LongFormOnSelfie(val templateId: String) : PersonaSceneNudge()

    data class MarketingPersonaOnPortrait(
        val currentTemplateId: String,
        val suggestedTemplateId: String
    ) : PersonaSceneNudge()
}
