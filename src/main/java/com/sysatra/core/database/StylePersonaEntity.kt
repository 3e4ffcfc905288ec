package com.sysatra.core.database

/**
 * Every field after sortOrder has a default, so id, displayName, emoji, createdAtMillis and
 * sortOrder alone build a row. Several Raw fields default to "[]"; remoteId and syncedAtMillis
 * stay null unless set.
 */
data class StylePersonaEntity(
    val id: String,
    val displayName: String,
    val emoji: String,
    val createdAtMillis: Long,
    val sortOrder: Int,
    val publishContentFocusRaw: String = "daily",
    val publishAudienceRaw: String = "friends",
    val publishTaboosRaw: String = "[]",
    val publishBrief: String = "",
    val publishDisclosesPeopleNames: Boolean = false,
    val publishStyleExamplesRaw: String = "[]",
    val publishStyleExampleArchetypesRaw: String = "[]",
    val publishLayoutStyleRaw: String = "natural",
    val publishCaptionArchetypeRaw: String = "natural_post",
    val publishDetailLevelRaw: String = "light",
    val publishProductsRaw: String = "[]",
    val personaPrompt: String = "",
    val productMode: String = "none",
    val questionnaireNegativeConstraintsRaw: String = "[]",
    val preferredLengthRaw: String = "standard",
    val voicePresetRaw: String = "natural",
    val shopCardsRaw: String = "[]",
    val remoteId: String? = null,
    val syncedAtMillis: Long? = null,
    val questionnaireSelectionsRaw: String = "",
    val sourceTemplateId: String = "",
)
