/*
 * Invoking this action stores its captured template in the preview state, overwriting what was
 * there; composables reading that state recompose once the value changes.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.runtime.MutableState

import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal class SetPreviewTemplateAction(
    private val template: StylePersonaTemplate,
    private val previewTemplateState: MutableState<StylePersonaTemplate?>,
) : Function0<Unit> {
    override fun invoke() {
        previewTemplateState.value = template
    }
}
