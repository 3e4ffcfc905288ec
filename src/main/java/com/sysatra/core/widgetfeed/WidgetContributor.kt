/*
 * Serializable contributor name and avatar relative path; either field may be absent.
 */
package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

@Serializable
data class WidgetContributor(
    val name: String? = null,
    val avatarRelativePath: String? = null,
)
