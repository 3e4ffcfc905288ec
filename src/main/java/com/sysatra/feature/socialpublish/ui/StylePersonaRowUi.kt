/*
 * Immutable data for one style-persona list row; id and category may be null.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCategory

data class StylePersonaRowUi(
    val id: String?,
    val title: String,
    val subtitle: String,
    val category: StylePersonaTemplateCategory?,
    val isActive: Boolean,
)
