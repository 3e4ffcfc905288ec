/*
 * Defines the Room table that stores one row per style persona, keyed by a string id and ordered
 * for display by sortOrder. Most publishing and questionnaire settings are kept as raw strings,
 * and several list-like columns default to the text "[]". The nullable remoteId and syncedAtMillis
 * columns default to null.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every non-null column has a Kotlin default that applies only when the object is built in code,
 * but only the columns that also set defaultValue get a SQL DEFAULT in the generated schema.
 * Changing a column name or a defaultValue changes the schema that Room validates, so it needs a
 * matching database version and migration.
 */
@Entity(tableName = "style_personas")
data class StylePersonaEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    val emoji: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    @ColumnInfo(name = "publish_content_focus_raw") val publishContentFocusRaw: String = "daily",
    @ColumnInfo(name = "publish_audience_raw") val publishAudienceRaw: String = "friends",
    @ColumnInfo(name = "publish_taboos_raw") val publishTaboosRaw: String = "[]",
    @ColumnInfo(name = "publish_brief") val publishBrief: String = "",
    @ColumnInfo(name = "publish_discloses_people_names") val publishDisclosesPeopleNames: Boolean = false,
    @ColumnInfo(name = "publish_style_examples_raw") val publishStyleExamplesRaw: String = "[]",
    @ColumnInfo(name = "publish_style_example_archetypes_raw") val publishStyleExampleArchetypesRaw: String = "[]",
    @ColumnInfo(name = "publish_layout_style_raw") val publishLayoutStyleRaw: String = "natural",
    @ColumnInfo(name = "publish_caption_archetype_raw") val publishCaptionArchetypeRaw: String = "natural_post",
    @ColumnInfo(name = "publish_detail_level_raw") val publishDetailLevelRaw: String = "light",
    @ColumnInfo(name = "publish_products_raw") val publishProductsRaw: String = "[]",
    @ColumnInfo(name = "persona_prompt", defaultValue = "") val personaPrompt: String = "",
    @ColumnInfo(name = "product_mode", defaultValue = "none") val productMode: String = "none",
    @ColumnInfo(name = "questionnaire_negative_constraints_raw", defaultValue = "[]") val questionnaireNegativeConstraintsRaw: String = "[]",
    @ColumnInfo(name = "preferred_length_raw", defaultValue = "standard") val preferredLengthRaw: String = "standard",
    @ColumnInfo(name = "voice_preset_raw", defaultValue = "natural") val voicePresetRaw: String = "natural",
    @ColumnInfo(name = "shop_cards_raw", defaultValue = "[]") val shopCardsRaw: String = "[]",
    @ColumnInfo(name = "remote_id") val remoteId: String? = null,
    @ColumnInfo(name = "synced_at_millis") val syncedAtMillis: Long? = null,
    @ColumnInfo(name = "questionnaire_selections_raw", defaultValue = "") val questionnaireSelectionsRaw: String = "",
    @ColumnInfo(name = "source_template_id", defaultValue = "") val sourceTemplateId: String = "",
)
