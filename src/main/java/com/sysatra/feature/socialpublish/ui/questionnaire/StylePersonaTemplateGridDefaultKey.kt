/*
 * Default key function for template grid items: yields null for any template, whatever it holds.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal object StylePersonaTemplateGridDefaultKey : Function1<StylePersonaTemplate, Any?> {
    override fun invoke(item: StylePersonaTemplate): Any? = null
}
