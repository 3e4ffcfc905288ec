package com.sysatra.feature.socialpublish.domain

/**
 * 预设人格模板。
 */
data class StylePersonaTemplate(
    val id: String,
    val category: StylePersonaTemplateCategory,
    val emoji: String,
    val defaultName: String,
    val subtitle: String,
    val outcome: String,
    val profile: PublishContextProfile,
    val productMode: String,
    val enableDiscoveryMode: Boolean,
    /** 平台适配标签。 */
    val platformTags: List<SocialPlatform> = emptyList(),
)
