/*
 * Builds the rows of a style persona settings screen and applies the user's changes to them. Each
 * action (setActive, addPersona, deletePersona) calls the persona service inside viewModelScope
 * and then calls reload. reload attempts a sync, reads the active id and rebuilds every row from
 * scratch. The first row always stands for the default publish profile, with a null id. The UI
 * observes state, whose rows reload replaces as a whole.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCatalog
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.StylePersonaService
import com.sysatra.feature.socialpublish.service.StylePersonaSyncService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class StylePersonaSettingsViewModel @Inject constructor(
    private val stylePersonaService: StylePersonaService,
    private val publishContextService: PublishContextService,
    private val stylePersonaSyncService: StylePersonaSyncService,
) : ViewModel() {

    /**
     * Only reload writes to this; the screen reads it through the read-only state.
     */
    private val _state = MutableStateFlow(StylePersonaSettingsUiState())
    val state: StateFlow<StylePersonaSettingsUiState> = _state.asStateFlow()

    fun reload() {
        viewModelScope.launch {
            // A failed sync is ignored; the locally stored personas are still listed.
            runCatching { stylePersonaSyncService.pullAndSeedIfNeeded() }
            // A null active id means no persona is selected, so the default row is the one marked
            // active.
            val activeId = stylePersonaService.activePersonaId()
            // Passing null loads the default profile, which supplies the subtitle for the first
            // row.
            val defaultProfile = publishContextService.loadForEditor(null)
            val personas = stylePersonaService.listPersonas()
            val rows = buildList {
                add(
                    StylePersonaRowUi(
                        id = null,
                        title = "默认发布",
                        subtitle = defaultProfile.displaySubtitle(),
                        category = null,
                        isActive = activeId == null,
                    ),
                )
                for (entity in personas) {
                    // Each persona triggers its own profile load, so a reload costs one load per
                    // stored persona.
                    val profile = publishContextService.loadForEditor(entity.id)
                    // The category is null if the template id is missing or blank, or if the
                    // catalog does not know it.
                    val tmpl = entity.sourceTemplateId?.takeIf { it.isNotBlank() }?.let {
                        StylePersonaTemplateCatalog.template(it)?.category
                    }
                    add(
                        StylePersonaRowUi(
                            id = entity.id,
                            title = "${entity.emoji} ${entity.displayName}".trim(),
                            subtitle = profile.displaySubtitle(),
                            category = tmpl,
                            isActive = activeId == entity.id,
                        ),
                    )
                }
            }
            // copy keeps every other field of the current state and swaps in the new rows.
            _state.update { it.copy(rows = rows) }
        }
    }

    /**
     * Passing null selects the default profile rather than a persona.
     */
    fun setActive(id: String?) {
        viewModelScope.launch {
            stylePersonaService.setActivePersona(id)
            reload()
        }
    }

    fun addPersona(name: String, emoji: String) {
        viewModelScope.launch {
            stylePersonaService.addPersona(displayName = name, emoji = emoji)
            reload()
        }
    }

    fun deletePersona(id: String) {
        viewModelScope.launch {
            stylePersonaService.deletePersona(id)
            reload()
        }
    }
}
