/*
 * Returns at most one nudge, checking a business persona on self-portrait selections before long
 * Xiaohongshu captions on the selfie template; null means no conflict.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 根据人设模板、是否出镜、正文长度与平台评估人设冲突提示。
 *
 * @param selfPresentInSelection 用户自选图中是否含出镜/人像
 */
object PersonaSceneNudgeEvaluator {

    fun evaluate(
        templateId: String?,
        selfPresentInSelection: Boolean,
        targetBodyLength: SocialCaptionTargetBodyLength,
        platform: SocialPlatform
    ): PersonaSceneNudge? {
        // A blank or unknown template id ends evaluation with no nudge.
        val id = templateId?.takeIf { it.isNotBlank() } ?: return null
        val template = StylePersonaTemplateCatalog.template(id) ?: return null

        if (template.category == StylePersonaTemplateCategory.BUSINESS && selfPresentInSelection) {
            return PersonaSceneNudge.MarketingPersonaOnPortrait(id, "personal.mood_selfie")
        }

        // For example, the selfie template on Xiaohongshu with CHARS_600 or longer yields
        // LongFormOnSelfie; other platforms never do.
        if (id == "personal.mood_selfie"
            && platform == SocialPlatform.XIAOHONGSHU
            && targetBodyLength.chars >= SocialCaptionTargetBodyLength.CHARS_600.chars
        ) {
            return PersonaSceneNudge.LongFormOnSelfie(id)
        }

        return null
    }
}
