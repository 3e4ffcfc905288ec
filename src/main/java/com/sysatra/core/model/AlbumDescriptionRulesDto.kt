/*
 * Serializable album description rules, holding optional AI rule text and event-collect data.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode as null.
 */
@Serializable
public data class AlbumDescriptionRulesDto(
    @SerialName("ai_rule_text")
    public val aiRuleText: String? = null,
    @SerialName("event_collect")
    public val eventCollect: AlbumDescriptionEventCollectDto? = null,
)
