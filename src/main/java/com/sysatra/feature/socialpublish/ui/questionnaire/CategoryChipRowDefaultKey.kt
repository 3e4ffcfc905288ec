/*
 * Default key function for category chips: returns null for every category, whatever the argument
 * is.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCategory

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal object CategoryChipRowDefaultKey : Function1<StylePersonaTemplateCategory, Any?> {
    override fun invoke(item: StylePersonaTemplateCategory): Any? = null
}
