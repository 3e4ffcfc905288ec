package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy

// Rows of the publish context editor for the persona agent and visual-style settings. No screen
// places them, and the editor state they read is not in this tree.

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
