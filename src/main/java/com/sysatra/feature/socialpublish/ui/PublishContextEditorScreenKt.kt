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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun saveAndNavigateBack(
    model: PublishContextEditorViewModel,
    onBack: () -> Unit,
    scope: CoroutineScope,
) {
    // Runs navigateBackAfterSave in the caller's scope, so a cancelled scope stops both the save
    // and the navigation.
    scope.launch { navigateBackAfterSave(model, onBack) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PublishContextEditorTopBar(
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

@Composable
private fun PublishContextEditorTitle(
    title: MutableState<String>,
) {
    // A blank title falls back to the default heading.
    val text = title.value.ifBlank { stringResource(PublishContextEditorCopy.activeTitleRes()) }
    Text(text, color = SysaTraColors.textPrimary, style = PublishContextEditorUiSpec.titleTextStyle)
}

@Composable
private fun PublishContextEditorBody(
    productPickerOpen: MutableState<Boolean>,
    openProduct: ((String, String, String) -> Unit)?,
    templateDraft: String?,
    scope: CoroutineScope,
    model: PublishContextEditorViewModel,
    padding: PaddingValues,
    personaUi: State<PersonaIdentityEditorUi>,
    busy: MutableState<Boolean>,
    profile: State<PublishContextProfile>,
) {
    // The scaffold padding is applied first, then 16dp on each side inside it, and items are
    // spaced 14dp apart.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The template origin, identity fields and draft item all depend on canEdit; read-only
        // personas start at the scene guide.
        if (personaUi.value.canEdit) {
            // The origin row shows only when sourceTemplateId is non-null, and its label is the
            // raw id.
            personaUi.value.sourceTemplateId?.let { templateId ->
                item {
                    TemplateOriginRow(
                        label = templateId,
                        onClick = model::openSourceTemplate,
                    )
                }
            }
            item {
                PersonaIdentityFields(
                    emoji = personaUi.value.emoji,
                    name = personaUi.value.name,
                    onEmojiChange = model::updateEmoji,
                    onNameChange = model::updateName,
                    onReset = model::resetIdentity,
                )
            }
            // The draft item appears only when both templateDraft and openProduct are non-null;
            // either one missing hides it, even for editable personas.
            if (templateDraft != null && openProduct != null) {
                item { publishContextItem38(openProduct, templateDraft, scope, model, this) }
            }
        }
        item { SceneGuideCard() }
        item { publishContextItem44(model, profile, this) }
        item { publishContextItem50(model, profile, this) }
        item { publishContextItem56(model, profile, this) }
        item { publishContextItem62(model, profile, this) }
        item { publishContextItem68(model, profile, this) }
        item { publishContextItem77(model, profile, personaUi, this) }
        item { publishContextItem80(model, profile, personaUi, this) }
        // Checked against the profile's raw productMode on every recomposition, so switching modes
        // adds or removes the picker item.
        if (PersonaProductMode.fromRaw(profile.value.productMode).showsProductPicker) {
            item { publishContextItem100(model, profile, productPickerOpen, this) }
        }
        item { publishContextItem106(model, profile, this) }
        item { publishContextItem112(model, profile, this) }
        // The busy item is always the last row, below every editor card.
        item { publishContextItem115(busy, this) }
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
    // remember(model) keeps one callback instance across recompositions until the model changes.
    PublishContextSingleSelectGrid(
        options = SocialCaptionDetailLevel.entries,
        selected = profile.value.detailLevel,
        labelRes = { stringResource(PublishContextCopy.detailLevelRes(it)) },
        onSelected = remember(model) {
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
            PublishContextMultiSelectGrid(
                options = PublishTaboo.entries,
                selected = profile.value.taboos.toSet(),
                labelRes = { stringResource(PublishContextCopy.tabooRes(it)) },
                onToggled = remember(model) {
                    { taboo, checked ->
                        model.update { prev ->
                            val next = prev.taboos.toMutableList()
                            if (checked) {
                                // Adding only when absent keeps taboos free of duplicates, in the
                                // order they were first checked.
                                if (taboo !in next) next += taboo
                            } else {
                                // remove drops the first match, and since adds never duplicate,
                                // this clears the taboo entirely. Editing a copy leaves prev
                                // untouched.
                                next.remove(taboo)
                            }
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
                // A persona built from a template gets that template's footer. Otherwise the
                // generic brief footer shows.
                Text(
                    text = persona.value.sourceTemplateId?.let { id ->
                        stringResource(StylePersonaTemplateCopy.briefFooterRes(id))
                    } ?: stringResource(PublishContextEditorCopy.briefFooterRes()),
                    style = PublishContextEditorUiSpec.bodyTextStyle,
                    color = SysaTraColors.textSecondary,
                )
                // Length counts UTF-16 chars, not visible glyphs. The brief is never cut at 100: a
                // 120-char brief shows "120/100" in the error color.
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
 * Stores the text as typed, with no trimming or length clamp. The limit shows only through the
 * counter.
 */
private fun updateBrief(model: PublishContextEditorViewModel, raw: String) {
    model.update { prev -> prev.copy(brief = raw) }
}
