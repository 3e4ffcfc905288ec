/*
 * Builds and repairs persona entities from built-in templates. entityFrom copies a template's
 * profile into a new entity, falling back to template values when the name, emoji or brief is
 * blank. applyDefaults reuses entityFrom to put a template back onto an existing entity while
 * keeping its identity, order, timestamps and user-owned fields. stripAccidentalTemplatePrefill
 * uses the two looksLike checks to find template text left in user fields and clear it.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.feature.socialpublish.domain.StylePersonaQuestionnaireBank
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCopy
import com.sysatra.feature.socialpublish.domain.storageRaw
import java.util.UUID

/**
 * 将内置戏精人格库映射为用户可编辑的 [StylePersonaEntity]。
 */
object StylePersonaTemplateApplicator {

    /**
     * Returns true only when the persona came from a template, the trimmed brief equals that
     * template's placeholder and the template has no preset brief. When a preset exists, the brief
     * is never treated as a placeholder.
     */
    fun looksLikePlaceholderBrief(brief: String, sourceTemplateId: String): Boolean {
        if (sourceTemplateId.isBlank()) return false
        val placeholder = StylePersonaTemplateCopy.briefPlaceholder(sourceTemplateId)
        val preset = StylePersonaTemplateCopy.briefDefault(sourceTemplateId)
        return brief.trim() == placeholder && preset.isEmpty()
    }

    /** 清除误写入的戏精库占位简介与内置示例文案（保留用户自行编辑的内容）。 */
    fun stripAccidentalTemplatePrefill(entity: StylePersonaEntity): StylePersonaEntity {
        // Personas not created from a template are returned unchanged.
        if (entity.sourceTemplateId.isBlank()) return entity
        val examples = PublishContextJson.decodeStrings(entity.publishStyleExamplesRaw)
        val hasBundledExamples = looksLikeBundledFallbackExamples(examples)
        val briefIsPlaceholder = looksLikePlaceholderBrief(entity.publishBrief, entity.sourceTemplateId)
        // Nothing to clear, so the original instance is returned instead of a copy.
        if (!hasBundledExamples && !briefIsPlaceholder) return entity
        // Examples and their archetypes are both reset to "[]" so the two lists stay paired. A
        // placeholder brief next to user-written examples clears only the brief.
        return entity.copy(
            publishBrief = if (briefIsPlaceholder) "" else entity.publishBrief,
            publishStyleExamplesRaw = if (hasBundledExamples) "[]" else entity.publishStyleExamplesRaw,
            publishStyleExampleArchetypesRaw = if (hasBundledExamples) "[]" else entity.publishStyleExampleArchetypesRaw,
        )
    }

    fun looksLikeBundledFallbackExamples(texts: List<String>): Boolean {
        val bundled = StylePersonaQuestionnaireBank.fallbackExamples.map { it.text.trim() }.toSet()
        val sample = texts.map { it.trim() }.filter { it.isNotEmpty() }
        // Empty or whitespace-only input gives false, so an empty example list is never flagged.
        // Otherwise every non-blank entry must match a bundled fallback text after trimming: one
        // user-written line among bundled ones gives false.
        if (sample.isEmpty()) return false
        return sample.all { it in bundled }
    }

    /**
     * take counts UTF-16 chars, so with a limit of 2 one surrogate-pair emoji uses the whole emoji
     * limit. The brief falls back to the template's default when the override is null or blank.
     * Examples start empty. sourceTemplateId records template.id, which the strip and placeholder
     * checks rely on.
     */
    fun entityFrom(
        template: StylePersonaTemplate,
        displayName: String,
        emoji: String,
        briefOverride: String?,
        sortOrder: Int,
        id: String = UUID.randomUUID().toString(),
        createdAtMillis: Long = System.currentTimeMillis(),
    ): StylePersonaEntity = StylePersonaEntity(
        id = id,
        // 展示名称最多 20 个字符
        displayName = displayName.trim().take(20).ifBlank { template.defaultName },
        emoji = emoji.trim().take(StylePersonaUiSpec.MAX_EMOJI_CHARS).ifBlank { template.emoji },
        createdAtMillis = createdAtMillis,
        sortOrder = sortOrder,
        publishContentFocusRaw = template.profile.contentFocus.storageRaw(),
        publishAudienceRaw = template.profile.audience.storageRaw(),
        publishTaboosRaw = PublishContextJson.encodeTaboos(template.profile.taboos),
        publishBrief = briefOverride?.trim().orEmpty().ifBlank { StylePersonaTemplateCopy.briefDefault(template.id) },
        publishStyleExamplesRaw = "[]",
        publishStyleExampleArchetypesRaw = "[]",
        publishLayoutStyleRaw = template.profile.layoutStyle.wireValue,
        publishCaptionArchetypeRaw = template.profile.captionArchetype.wireValue,
        publishDetailLevelRaw = template.profile.detailLevel.wireValue,
        personaPrompt = template.profile.personaPrompt,
        productMode = template.productMode,
        questionnaireNegativeConstraintsRaw =
            PublishContextJson.encodeStrings(template.profile.questionnaireNegativeConstraints),
        sourceTemplateId = template.id,
    )

    fun applyDefaults(
        existing: StylePersonaEntity,
        template: StylePersonaTemplate,
        briefOverride: String? = null,
    ): StylePersonaEntity {
        // The existing name and emoji are trimmed and clamped again here and are replaced by
        // template values if blank.
        val base = entityFrom(
            template = template,
            displayName = existing.displayName,
            emoji = existing.emoji,
            briefOverride = briefOverride,
            sortOrder = existing.sortOrder,
            id = existing.id,
            createdAtMillis = existing.createdAtMillis,
        )
        // All other profile fields come from the template. personaPrompt keeps the existing value
        // only when the template prompt is blank.
        return base.copy(
            personaPrompt = template.profile.personaPrompt.ifBlank { existing.personaPrompt },
            preferredLengthRaw = existing.preferredLengthRaw,
            voicePresetRaw = existing.voicePresetRaw,
            shopCardsRaw = existing.shopCardsRaw,
            remoteId = existing.remoteId,
            syncedAtMillis = existing.syncedAtMillis,
            questionnaireSelectionsRaw = existing.questionnaireSelectionsRaw,
        )
    }

    /**
     * Returns false for every template id, including null.
     */
    fun defaultCaptionEnhancement(@Suppress("UNUSED_PARAMETER") forTemplateId: String?): Boolean = false
}
