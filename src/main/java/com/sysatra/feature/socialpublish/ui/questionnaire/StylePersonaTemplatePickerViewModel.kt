/*
 * Offers a single action that has StylePersonaService create and store a persona from a template
 * with the user's chosen name, emoji and brief. It then passes the stored entity back through a
 * callback.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate
import com.sysatra.feature.socialpublish.service.StylePersonaService

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * 从模板创建 persona，完成后回调 onDone。
 */
@HiltViewModel
class StylePersonaTemplatePickerViewModel @Inject constructor(
    private val stylePersonaService: StylePersonaService,
) : ViewModel() {

    fun createFromTemplate(
        template: StylePersonaTemplate,
        displayName: String,
        emoji: String,
        brief: String,
        activate: Boolean,
        onDone: (StylePersonaEntity) -> Unit,
    ) {
        // In viewModelScope the work is cancelled if the ViewModel is cleared first, and onDone is
        // then never called. An exception from the service also skips onDone.
        viewModelScope.launch {
            val entity = stylePersonaService.addPersonaFromTemplate(
                template = template,
                displayName = displayName,
                emoji = emoji,
                briefOverride = brief,
                activate = activate,
            )
            onDone(entity)
        }
    }
}
