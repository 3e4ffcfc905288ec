/*
 * Three catalog groupings, each with a Chinese displayName label.
 */
package com.sysatra.feature.socialpublish.domain

enum class StylePersonaTemplateCategory(val displayName: String) {
    PERSONAL("个人生活"),
    DISCOVERY("种草分享"),
    BUSINESS("工作营销"),
}
