/*
 * Builds the editor screen for a publish context profile: a top bar whose title can fall back to a
 * default heading, and a lazy list of sections that read profile and persona state. Most choices
 * are written back through the view model's update, which receives the previous profile and
 * returns a copy with one field changed. Template origin, identity fields and the questionnaire
 * entry are shown only when the persona can be edited. Saving before leaving or before opening the
 * questionnaire runs suspending helpers in a coroutine scope that the caller supplies. Each
 * section reads State values inside its own item, so it recomposes when the profile or persona
 * changes.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PersonaProductMode
import com.sysatra.feature.socialpublish.domain.PublishAudience
import com.sysatra.feature.socialpublish.domain.PublishContentFocus
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Non-suspending overload for click handlers. Inside launch, the two-argument call matches the
 * suspending overload's signature rather than this three-argument one, so this function does not
 * call itself.
 */
internal fun saveAndNavigateBack(
    model: PublishContextEditorViewModel,
    onBack: () -> Unit,
    scope: CoroutineScope,
) {
    // Runs the suspending saveAndNavigateBack in the caller's scope, so a cancelled scope stops
    // both the save and the navigation.
    scope.launch { saveAndNavigateBack(model, onBack) }
}

/**
 * TopAppBar is an experimental Material3 API, so the opt-in is required. The title is passed as a
 * MutableState so that the title composable reads its value and recomposes when the title changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PublishContextEditorTopBar(
    onBack: () -> Unit,
    title: MutableState<String>,
) {
    TopAppBar(
        title = { PublishContextEditorTitle(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.Outlined.ArrowBack, contentDescription = null)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
    )
}

/**
 * Reads title.value here rather than in the top bar, so a title change recomposes only this Text.
 */
@Composable
private fun PublishContextEditorTitle(
    title: MutableState<String>,
) {
    // A blank title falls back to the default heading.
    val text = title.value.ifBlank { stringResource(PublishContextEditorCopy.activeTitleRes()) }
    Text(text, color = SysaTraColors.textPrimary, style = PublishContextEditorUiSpec.titleTextStyle)
}

@Composable
internal fun PublishContextEditorBody(
    productPhotoIndex: MutableState<Int?>,
    openQuestionnaire: ((String, String, String) -> Unit)?,
    editingPersonaId: String?,
    scope: CoroutineScope,
    model: PublishContextEditorViewModel,
    padding: PaddingValues,
    personaUi: State<PersonaIdentityEditorUi>,
    busy: MutableState<Boolean>,
    profile: State<PublishContextProfile>,
) {
    // The items are emitted in a fixed order: persona block, intro, focus, audience, taboos,
    // archetype, detail, layout, examples, brief, products, names, clear and progress. Each
    // section is its own item, so only the items that read changed state recompose.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // canEdit controls three things together: the template origin row, the identity fields and
        // the questionnaire entry. A persona that cannot be edited starts the list at the intro
        // text.
        if (personaUi.value.canEdit) {
            // The row appears only for personas with a sourceTemplateId. It receives that id
            // itself as personaName, and its restore action calls restoreTemplateDefaults.
            personaUi.value.sourceTemplateId?.let { templateId ->
                item {
                    TemplateOriginRow(
                        personaName = templateId,
                        onRestore = model::restoreTemplateDefaults,
                    )
                }
            }
            item {
                // Emoji and name edits go to the model on each change. onSubmit calls
                // flushIdentity separately.
                PersonaIdentityFields(
                    emoji = personaUi.value.emoji,
                    name = personaUi.value.name,
                    onEmojiChange = model::updateIdentityEmoji,
                    onNameChange = model::updateIdentityName,
                    onSubmit = model::flushIdentity,
                )
            }
            // The questionnaire item appears only when both editingPersonaId and openQuestionnaire
            // are non-null; either one missing hides it, even for editable personas.
            if (editingPersonaId != null && openQuestionnaire != null) {
                item {
                    // The helper suspends, so it is launched in the given scope. editingPersonaId
                    // and openQuestionnaire are stable parameters, so the null check above
                    // smart-casts both inside the lambda.
                    QuestionnaireEntryRow(
                        onClick = { scope.launch { saveAndOpenQuestionnaire(model, openQuestionnaire, editingPersonaId) } },
                    )
                }
            }
        }
        // A fixed item whose content comes from a shared composable singleton, so the same lambda
        // instance is reused on every composition.
        item(content = ComposableSingletonsPublishContextEditorScreen.introText)
        item {
            // Selecting an option replaces only contentFocus in a copy of the current profile. All
            // other fields keep their previous values.
            ProfileChoiceSection(
                title = stringResource(PublishContextEditorCopy.focusSectionRes()),
                options = PublishContentFocus.entries,
                selected = profile.value.contentFocus,
                label = { stringResource(PublishContextCopy.focusRes(it)) },
            ) { focus -> model.update { it.copy(contentFocus = focus) } }
        }
        item {
            ProfileChoiceSection(
                title = stringResource(PublishContextEditorCopy.audienceSectionRes()),
                options = PublishAudience.entries,
                selected = profile.value.audience,
                label = { stringResource(PublishContextCopy.audienceRes(it)) },
            ) { audience -> model.update { it.copy(audience = audience) } }
        }
        // This call adds its own item through the LazyListScope extension, instead of being
        // wrapped in item here.
        tabooSection(model, profile)
        item {
            ProfileChoiceSection(
                title = stringResource(PublishContextEditorCopy.archetypeSectionRes()),
                options = SocialCaptionArchetype.entries,
                selected = profile.value.captionArchetype,
                label = { stringResource(PublishContextCopy.archetypeRes(it)) },
                footer = stringResource(PublishContextEditorCopy.archetypeFooterRes()),
            ) { archetype -> model.update { it.copy(captionArchetype = archetype) } }
        }
        // Detail level is the only choice section built without ProfileChoiceSection.
        // DetailLevelSection supplies both the grid and its footer inside this titled section.
        item {
            PublishContextEditorSection(title = stringResource(PublishContextEditorCopy.detailSectionRes())) {
                DetailLevelSection(model, profile)
            }
        }
        item { LayoutSection(model, profile) }
        item { Examples(model, profile, personaUi) }
        briefSection(model, profile, personaUi)
        // productMode is stored raw and parsed by fromRaw on each composition. The product item
        // exists only for modes whose showsProductPicker is true.
        if (PersonaProductMode.fromRaw(profile.value.productMode).showsProductPicker) {
            item { Products(model, profile, productPhotoIndex) }
        }
        item { NamesSection(model, profile) }
        item { ClearSection(model) }
        item {
            // The item is always present but draws nothing unless busy is true.
            if (busy.value) {
                CircularProgressIndicator(color = SysaTraColors.primary, modifier = Modifier.padding(vertical = 12.dp))
            }
        }
    }
}

// A titled single-choice section; the picked option is written into the profile by onSelect.
@Composable
private fun <T> ProfileChoiceSection(
    title: String,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    footer: String? = null,
    onSelect: (T) -> Unit,
) {
    PublishContextEditorSection(title = title) {
        PublishContextSingleSelectGrid(options = options, selected = selected, label = label, onSelect = onSelect)
        // The footer is drawn only when one is passed. Among the sections shown here, only
        // archetype passes one.
        footer?.let { SectionFooter(it) }
    }
}

// The clear action asks for confirmation before the profile is reset.
@Composable
private fun ClearSection(model: PublishContextEditorViewModel) {
    // Plain remember, not rememberSaveable, holds whether the confirmation dialog is open.
    val confirming = remember { mutableStateOf(false) }
    TextButton(onClick = { confirming.value = true }, modifier = Modifier.fillMaxWidth()) {
        ComposableSingletonsPublishContextEditorScreen.clearActionText()
    }
    if (confirming.value) {
        // Tapping outside the dialog and pressing cancel both only close it. Only the confirm
        // button calls model.clear, and it closes the dialog first.
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            title = ComposableSingletonsPublishContextEditorScreen.clearConfirmTitleText,
            text = ComposableSingletonsPublishContextEditorScreen.clearConfirmBodyText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming.value = false
                        model.clear()
                    },
                    content = ComposableSingletonsPublishContextEditorScreen.clearConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirming.value = false },
                    content = ComposableSingletonsPublishContextEditorScreen.cancelButtonText,
                )
            },
        )
    }
}

// Detail level, taboo and brief sections of the publish context editor screen.
// The brief placeholder is declared with the rest of the screen:
//   @Composable fun briefPlaceholder(state: State<PersonaIdentityEditorUi>)
@Composable
private fun DetailLevelSection(
    model: PublishContextEditorViewModel,
    profile: State<PublishContextProfile>,
) {
    // remember(model) keeps the same onSelect lambda across recompositions while the model
    // instance is unchanged, so the grid is not handed a new callback on every profile change.
    PublishContextSingleSelectGrid(
        options = SocialCaptionDetailLevel.entries,
        selected = profile.value.detailLevel,
        label = { stringResource(PublishContextCopy.detailLevelRes(it)) },
        onSelect = remember(model) {
            { level -> model.update { it.copy(detailLevel = level) } }
        },
    )
    SectionFooter(stringResource(PublishContextEditorCopy.detailFooterRes()))
}

private fun LazyListScope.tabooSection(
    model: PublishContextEditorViewModel,
    profile: State<PublishContextProfile>,
) {
    item {
        PublishContextEditorSection(
            title = stringResource(PublishContextEditorCopy.tabooSectionRes()),
        ) {
            // The profile keeps taboos as a list. The grid gets a set of them for its
            // selected-state checks.
            PublishContextMultiSelectGrid(
                options = PublishTaboo.entries,
                selected = profile.value.taboos.toSet(),
                label = { stringResource(PublishContextCopy.tabooRes(it)) },
                onToggle = remember(model) {
                    { taboo, checked ->
                        model.update { prev ->
                            val next = prev.taboos.toMutableList()
                            // Adding is guarded against duplicates, and remove drops only the
                            // first match. For example, taboos [A]: toggling A on leaves [A], and
                            // toggling it off gives [].
                            if (checked) {
                                if (taboo !in next) next += taboo
                            } else {
                                next.remove(taboo)
                            }
                            // A new list is built from a mutable copy of the previous taboos and
                            // set on a copy of the profile, so the previous profile's list is not
                            // modified.
                            prev.copy(taboos = next)
                        }
                    }
                },
            )
        }
    }
}

private fun LazyListScope.briefSection(
    model: PublishContextEditorViewModel,
    profile: State<PublishContextProfile>,
    persona: State<PersonaIdentityEditorUi>,
) {
    item {
        PublishContextEditorSection(
            title = stringResource(PublishContextEditorCopy.briefSectionRes()),
        ) {
            // The field shows profile.brief directly, so what is shown is always whatever update
            // last stored. There is no trimming or length cut, so a brief can exceed 100
            // characters.
            OutlinedTextField(
                value = profile.value.brief,
                onValueChange = remember(model) {
                    { value -> updateBrief(model, value) }
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { briefPlaceholder(persona) },
                minLines = 2,
                maxLines = 4,
                colors = socialPublishTextFieldColors(),
                textStyle = PublishContextEditorUiSpec.bodyTextStyle.copy(
                    color = SysaTraColors.textPrimary,
                ),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Personas created from a template get that template's brief footer. All others
                // get the general brief footer.
                Text(
                    text = persona.value.sourceTemplateId?.let { id ->
                        stringResource(StylePersonaTemplateCopy.briefFooterRes(id))
                    } ?: stringResource(PublishContextEditorCopy.briefFooterRes()),
                    style = PublishContextEditorUiSpec.bodyTextStyle,
                    color = SysaTraColors.textSecondary,
                )
                // Shows the current length against 100. For example, 120 characters displays
                // "120/100" in the error color, while exactly 100 stays in the secondary color.
                Text(
                    text = "${profile.value.brief.length}/100",
                    style = PublishContextEditorUiSpec.bodyTextStyle,
                    color = if (profile.value.brief.length > 100) {
                        SysaTraColors.error
                    } else {
                        SysaTraColors.textSecondary
                    },
                )
            }
        }
    }
}

/**
 * Stores the text exactly as typed, replacing only brief in a copy of the previous profile.
 */
private fun updateBrief(model: PublishContextEditorViewModel, raw: String) {
    model.update { prev -> prev.copy(brief = raw) }
}
