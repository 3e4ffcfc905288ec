/*
 * Invoking this no-argument action writes its captured template into the pending-template state,
 * replacing any earlier value; repeated calls store the same template.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.runtime.MutableState

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class SetPendingTemplateAction(
    private val template: StylePersonaTemplate,
    private val pendingTemplateState: MutableState<StylePersonaTemplate?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingTemplateState.value = template
    }
}
