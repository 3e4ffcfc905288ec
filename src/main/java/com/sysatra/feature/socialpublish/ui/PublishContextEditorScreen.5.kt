package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCatalog

@Composable
public fun PublishContextEditorScreen(model: PublishContextEditorViewModel, modifier: Modifier = Modifier, autoShow: Boolean = false, autoShowRequest: Int = 0, onAutoShowConsumed: () -> Unit = {}, onDismiss: () -> Unit = {}) {
    var visible by remember  { mutableStateOf(autoShow)  }
    var identityDraftName by remember  { mutableStateOf ( "" )  }
    var identityDraftEmoji by remember  { mutableStateOf ( "" )  }
    var starterApplied by remember  { mutableStateOf(false)  }
    var showQuestionnaire by remember  { mutableStateOf(false)  }
    var showTemplateReset by remember  { mutableStateOf(false)  }
    // The switch stays tappable while the agent is in use so it can always be turned off. Turning
    // it on needs a ready agent plus either a usable user config or an available provider.
    val isAgentToggleEnabled: Boolean = model.isUsingAgent ||  (model.agentStatus.isAgentReady &&  (model.hasUsableUserAgentConfig || model.isAvailable))
    // A blank draft never counts as synced. Whitespace at either end is ignored, so " Mia "
    // matches "Mia".
    val isPersonaSynced: Boolean = identityDraftName.isNotBlank() && (identityDraftName.trim() == model.personaName.trim())
    // Resetting starterApplied lets the starter effect below check the freshly loaded persona
    // again.
    fun openEditor () {
        starterApplied = false
        model.load()
        visible = true
    }
    // This runs on every recomposition, not inside an effect, so it is called repeatedly while the
    // screen is shown.
    model.loadIfNeeded()
    // Keyed on both values, so a new autoShowRequest number reopens the editor even when autoShow
    // is unchanged. With autoShow false and a request of 0 or less, nothing opens.
    LaunchedEffect(autoShow, autoShowRequest) {
        if (autoShow || autoShowRequest > 0) {
            openEditor()
            onAutoShowConsumed()
        }
    }
    // The starter template is applied at most once per opening, only after loading ends, and only
    // when the persona is off or its name is blank. Setting starterApplied relaunches this effect,
    // but the guard then stops a second apply.
    LaunchedEffect(model.isLoading, model.isEnabled, starterApplied) {
        if (!starterApplied && !model.isLoading &&  (!model.isEnabled || model.personaName.trim().isEmpty())) {
            model.applyStarterTemplate()
            starterApplied = true
        }
    }
    // Model changes to name or emoji overwrite the drafts, so any unsaved typing is replaced.
    LaunchedEffect(model.personaName, model.personaEmoji) {
        identityDraftName = model.personaName
        identityDraftEmoji = model.personaEmoji
    }
    Column(modifier = modifier.padding(vertical = Dp(8.0f))) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape (Dp(14.0f) ), color = SysaTraColors.surface, border = BorderStroke(Dp(0.5f), color =  if (model.isEnabled) SysaTraColors.primary else SysaTraColors.hairline) ) {
            Column(modifier = Modifier.padding(PublishContextEditorUiSpec.cardPadding), verticalArrangement = Arrangement.spacedBy(Dp(10.0f)) ) {
                Text(text = PublishContextEditorCopy.title, style = PublishContextEditorUiSpec.titleTextStyle, color = SysaTraColors.inkDeep, )
                Text(text = model.summary, style = PublishContextEditorUiSpec.summaryTextStyle, color = if (model.isEnabled) SysaTraColors.primary else SysaTraColors.textSecondary)
                if (model.isAutoSetupBusy) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Dp(10.0f)), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(Dp(18.0f)), strokeWidth = Dp(2.0f), color = SysaTraColors.primary)
                        Text(text = stringResource(R.string.publish_context_editor_auto_busy), style = PublishContextEditorUiSpec.bodyTextStyle, color = SysaTraColors.textSecondary)
                    }
                } else {
                    // Disabled while loading so auto setup cannot start on a half-loaded model.
                    OutlinedButton(onClick = model::autoSetupFromCatalog, enabled = !model.isLoading, modifier = Modifier.fillMaxWidth()) {
                        Text(text = stringResource(R.string.publish_context_editor_auto_setup))
                    }
                    // The matched-phone heading and its entries appear only when there is at least
                    // one candidate.
                    if (model.phoneMarketCandidates.isNotEmpty()) {
                        Text(text = PublishContextEditorCopy.phoneMarketMatchTitle(phoneDisplayName(model.detectedPhoneBrand, model.detectedPhoneModel)), style = PublishContextEditorUiSpec.bodyTextStyle, color = SysaTraColors.textSecondary)
                        model.phoneMarketCandidates.forEach { entry ->
                            OutlinedButton(onClick = {
                                model.selectPhoneMarketEntry(entry)
                            }, modifier = Modifier.fillMaxWidth()) {
                                Text(text = PublishContextEditorCopy.phoneMarketMatchTitle(entry.displayName), maxLines = 1)
                            }
                        }
                    }
                    OutlinedButton(onClick = {
                        model.resetToCustomWorkshop()
                    }, enabled = !model.isLoading, modifier = Modifier.fillMaxWidth()) {
                        Text(text = stringResource(R.string.publish_context_editor_plain_export_actions_create_workshop))
                    }
                }
                Divider(color = SysaTraColors.hairline)
                PersonaIdentityFields(name = identityDraftName, emoji = identityDraftEmoji, onNameChange = {
                    identityDraftName = it
                }, onEmojiChange = {
                    identityDraftEmoji = it
                }, onSubmit = {
                }
                )
                // Turning off clears the persona, while turning on starts from the starter
                // template rather than restoring earlier values.
                ToggleRow(isEnabled = model.isEnabled, onToggle = {
                    if (model.isEnabled) {
                        model.clear()
                    } else {
                        model.applyStarterTemplate()
                    }
                }, isUsingAgent = model.isUsingAgent, agentStatus = model.agentStatus, agentSummaryDetail = model.agentSummaryDetail, isPersonaSynced = isPersonaSynced, isAgentToggleEnabled = isAgentToggleEnabled, onAgentToggle = onAgentToggle@{
                    // Repeats the enabled check so a tap that arrives after the state changed does
                    // nothing.
                    if (!isAgentToggleEnabled) {
                        return@onAgentToggle
                    }
                    model.setUsingAgent(!model.isUsingAgent)
                } )
                VisualStyleReferenceSection(model = model)
                if (model.isEnabled) {
                    Text(text = PublishContextEditorCopy.guideLead, style = PublishContextEditorUiSpec.bodyTextStyle, color = SysaTraColors.textSecondary)
                }
                if (PublishPromptGuidePlainFormat.enabled) {
                    Text(text = stringResource(R.string.publish_context_editor_hint_plain_format), style = PublishContextEditorUiSpec.bodyTextStyle, color = SysaTraColors.textSecondary)
                }
            }
        }
    }
}

@Composable
private fun ToggleRow (isEnabled: Boolean, onToggle: () -> Unit, isUsingAgent: Boolean, agentStatus: PersonaAgentSetupStatus, agentSummaryDetail: String?, isPersonaSynced: Boolean, isAgentToggleEnabled: Boolean, onAgentToggle: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dp(8.0f)) ) {
        // Only one of the two buttons is enabled at a time. Each click also rechecks isEnabled, so
        // a stale click cannot toggle in the wrong direction.
        OutlinedButton(onClick = {
            if (!isEnabled) {
                onToggle()
            }
        }, enabled = !isEnabled, modifier = Modifier.weight(1.0f)) {
            Text(text = stringResource(R.string.publish_context_editor_use_on))
        }
        OutlinedButton(onClick = {
            if (isEnabled) {
                onToggle()
            }
        }, enabled = isEnabled, modifier = Modifier.weight(1.0f)) {
            Text(text = stringResource(R.string.publish_context_editor_use_off_secondary))
        }
    }
}

@Composable
private fun AgentToggleHint (isUsingAgent: Boolean, agentStatus: PersonaAgentSetupStatus, agentSummaryDetail: String?, isPersonaSynced: Boolean, modifier: Modifier = Modifier) {
    // While the agent is in use, the confirmed hint is shown, flagged local only for LOCAL_READY.
    // Otherwise the tap hint appears once the draft name matches the saved persona, and the
    // pending hint appears before that.
    val hint: String =  if (isUsingAgent) PublishContextEditorCopy.agentFillConfirmedHint(isLocal = agentStatus == PersonaAgentSetupStatus.LOCAL_READY, detail = agentSummaryDetail.orEmpty()) else  if (isPersonaSynced) PublishContextEditorCopy.agentFillTapHint else PublishContextEditorCopy.agentFillPendingHint
    Text(text = hint, style = PublishContextEditorUiSpec.bodyTextStyle, color = SysaTraColors.textSecondary, modifier = modifier)
}

@Composable
private fun AgentToggleDetail (status: PersonaAgentSetupStatus, summaryDetail: String?, modifier: Modifier = Modifier) {
    // A non-blank detail always wins, and null counts as blank. The fallback follows the enum's
    // declaration order: ordinals 0, 1 and 2 give the local-ready, remote-ready and pending texts,
    // and every later constant gives unavailable. Reordering the enum changes these texts.
    val fallback: String = summaryDetail.orEmpty().ifBlank {
        when (status.ordinal) {
            0 -> stringResource(R.string.publish_context_editor_agent_status_local_ready)
            1 -> stringResource(R.string.publish_context_editor_agent_status_remote_ready)
            2 -> stringResource(R.string.publish_context_editor_agent_status_pending)
            else -> stringResource(R.string.publish_context_editor_agent_status_unavailable)
        }
    }
    Text(text = fallback, style = PublishContextEditorUiSpec.bodyTextStyle, color =  if (status == PersonaAgentSetupStatus.PROVIDER_AVAILABLE) SysaTraColors.primary else SysaTraColors.textSecondary, modifier = modifier)
}

@Composable
private fun ViewCloseAndClearRow (model: PublishContextEditorViewModel, showEditor: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dp(4.0f))) {
        // Clear is offered only when something could be removed. Whitespace-only text fields count
        // as empty.
        if (model.isAvailable || model.isEnabled || model.personaName.trim().isNotEmpty() || model.personaEmoji.trim().isNotEmpty() || model.consistencyRules.trim().isNotEmpty() || model.visualStyleBlock.trim().isNotEmpty() || model.visualStyleAnchors.isNotEmpty() || model.visualStyleFileNames.isNotEmpty()) {
            TextButton(onClick = {
                model.clear()
                showEditor.value = false
            }) {
                Text(text = stringResource(R.string.publish_context_editor_clear))
            }
        }
        TextButton(onClick = {
            showEditor.value = false
        }) {
            Text(text = stringResource(R.string.publish_context_editor_close))
        }
    }
}

@Composable
private fun PersonaIdentityFields (name: String, emoji: String, onNameChange: (String) -> Unit, onEmojiChange: (String) -> Unit, onSubmit: () -> Unit) {
    PersonaEmojiNameRow(name = name, emoji = emoji, onNameChange = onNameChange, onEmojiChange = onEmojiChange, namePlaceholder = stringResource(StylePersonaSettingsCopy.namePlaceholderRes()), emojiPlaceholder = stringResource(StylePersonaSettingsCopy.emojiPlaceholderRes()), onSubmit = onSubmit)
}

@Composable
private fun TemplateOriginRow (personaName: String, onRestore: () -> Unit) {
    // The template is looked up by the current persona name. Without a match, the persona name
    // itself is shown as the starter.
    val template: StylePersonaTemplate? = StylePersonaTemplateCatalog.template(personaName)
    val starterName: String = template?.defaultName ?: personaName
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape (Dp(16.0f) ), color = SysaTraColors.surface, shadowElevation = Dp(0.5f) ) {
        Column(modifier = Modifier.padding(horizontal = Dp(14.0f), vertical = Dp(12.0f) ), verticalArrangement = Arrangement.spacedBy(Dp(8.0f)) ) {
            Text(text = PublishContextEditorCopy.basedOnTemplate(LocalContext.current.resources, starterName), style = PublishContextEditorUiSpec.bodyTextStyle, color = SysaTraColors.textSecondary)
            Text(text = stringResource(PublishContextEditorCopy.restoreTemplateDefaultsRes()), style = PublishContextEditorUiSpec.bodyTextStyle.copy(fontWeight = FontWeight.SemiBold), color = SysaTraColors.primary, modifier = Modifier.clickable(onClick = onRestore))
        }
    }
}

@Composable
private fun QuestionnaireEntryRow (onClick: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape (Dp(10.0f) ), color = SysaTraColors.primary.copy(alpha = 0.08f)) {
        Text(text = PublishContextEditorCopy.questionnaireEntryTitle, style = PublishContextEditorUiSpec.buttonTextStyle, color = SysaTraColors.primary, modifier = Modifier.padding(PublishContextEditorUiSpec.controlPadding))
    }
}

/**
 * Null or blank parts are dropped and the rest trimmed. (" Pixel ", "8") gives "Pixel 8", (null,
 * "8") gives "8", and two missing parts give an empty string.
 */
private fun phoneDisplayName (brand: String?, model: String?): String {
    return listOf(brand, model).mapNotNull { it?.trim()?.takeIf { value -> value.isNotEmpty() } }.joinToString(separator = " ")
}
