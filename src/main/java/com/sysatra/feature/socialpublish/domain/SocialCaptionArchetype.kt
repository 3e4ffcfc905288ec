/*
 * Names the caption archetypes by their wire strings and gives each a default layout style and
 * detail level. Each SerialName matches its constant's wireValue, so serialized JSON and the
 * lookup in resolved agree on the same strings; unknown or null strings fall back to NATURAL_POST.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionArchetype(val wireValue: String) {
    @SerialName("natural_post") NATURAL_POST("natural_post"),
    @SerialName("grass_note") GRASS_NOTE("grass_note"),
    @SerialName("blessing_card") BLESSING_CARD("blessing_card"),
    @SerialName("notice") NOTICE("notice"),
    @SerialName("knowledge_tutorial") KNOWLEDGE_TUTORIAL("knowledge_tutorial"),
    @SerialName("mood_essay") MOOD_ESSAY("mood_essay"),
    @SerialName("authentic_review") AUTHENTIC_REVIEW("authentic_review"),
    @SerialName("experience_share") EXPERIENCE_SHARE("experience_share"),
    @SerialName("guide_list") GUIDE_LIST("guide_list"),
    @SerialName("attitude_line") ATTITUDE_LINE("attitude_line"),
    @SerialName("xhs_reply_short") XHS_REPLY_SHORT("xhs_reply_short"),
    ;

    /**
     * Exhaustive when with no else branch, so adding a constant forces a choice here; only
     * BLESSING_CARD gets DECORATED.
     */
    val defaultLayoutStyle: SocialCaptionLayoutStyle
        get() = when (this) {
            NATURAL_POST,
            GRASS_NOTE,
            MOOD_ESSAY,
            AUTHENTIC_REVIEW,
            EXPERIENCE_SHARE,
            ATTITUDE_LINE,
            XHS_REPLY_SHORT -> SocialCaptionLayoutStyle.NATURAL
            BLESSING_CARD -> SocialCaptionLayoutStyle.DECORATED
            NOTICE,
            KNOWLEDGE_TUTORIAL,
            GUIDE_LIST -> SocialCaptionLayoutStyle.EMOJI_LIST
        }

    /**
     * Each constant appears once; for example GRASS_NOTE yields DOCUMENTARY and BLESSING_CARD
     * yields ABSTRACT.
     */
    val defaultDetailLevel: SocialCaptionDetailLevel
        get() = when (this) {
            NATURAL_POST,
            ATTITUDE_LINE,
            XHS_REPLY_SHORT,
            NOTICE,
            KNOWLEDGE_TUTORIAL,
            GUIDE_LIST -> SocialCaptionDetailLevel.LIGHT
            GRASS_NOTE,
            AUTHENTIC_REVIEW,
            EXPERIENCE_SHARE -> SocialCaptionDetailLevel.DOCUMENTARY
            MOOD_ESSAY,
            BLESSING_CARD -> SocialCaptionDetailLevel.ABSTRACT
        }

    companion object {
        /**
         * knowledge_list is an alias for KNOWLEDGE_TUTORIAL; other input needs an exact,
         * case-sensitive wireValue match, so null or "Notice" gives NATURAL_POST.
         */
        fun resolved(raw: String?): SocialCaptionArchetype =
            when (raw) {
                "knowledge_list" -> KNOWLEDGE_TUTORIAL
                else -> entries.firstOrNull { it.wireValue == raw } ?: NATURAL_POST
            }

        /**
         * Delegates to resolved, so it returns the same result for every input.
         */
        fun fromWire(raw: String?): SocialCaptionArchetype = resolved(raw)
    }
}
