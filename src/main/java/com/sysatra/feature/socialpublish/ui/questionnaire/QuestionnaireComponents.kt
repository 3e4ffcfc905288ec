/*
 * Provides Compose building blocks for a questionnaire screen: a radio dot, selectable chips, a
 * column of sentence cards with an escape link, a two-step escape dialog and a primary button.
 * Apart from the dialog, nothing here keeps selection state; callers pass the selected flags and
 * keys in and receive taps through the callbacks. SentencePickCardColumn draws each row with the
 * private SentenceCard, which uses QuestionnaireRadioIndicator for its marker. Colors come from
 * SysaTraColors and the visible wording comes from QuestionnaireCopy resource lookups.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.ui.socialPublishTextFieldColors

/**
 * Draws a 20dp ring whose color switches between primary and border. The 3dp padding leaves a 14dp
 * content area, so the centered 12dp dot, drawn only when selected, keeps a 1dp gap on each side
 * inside the ring.
 */
@Composable
fun QuestionnaireRadioIndicator(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(20.dp)
            .border(
                width = 1.5.dp,
                color = if (selected) SysaTraColors.primary else SysaTraColors.border,
                shape = CircleShape,
            )
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.primary),
            )
        }
    }
}

/**
 * Draws a rounded, tappable chip. It is clipped before clickable so the ripple stays inside the
 * 12dp corners. When selected, it gets a 30% primary border on a 12% primary fill; otherwise the
 * plain border color on the surface color. The whole surface is the tap target, and the chip does
 * not change its own selection.
 */
@Composable
fun QuestionnaireSelectableChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    prefix: String? = null,
    title: String? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = modifier
            .clip(shape)
            .clickable(onClick = onClick)
            .then(
                if (selected) Modifier.border(1.dp, SysaTraColors.primary.copy(alpha = 0.3f), shape)
                else Modifier.border(1.dp, SysaTraColors.border, shape),
            ),
        shape = shape,
        color = if (selected) SysaTraColors.primary.copy(alpha = 0.12f) else SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The prefix and its 6dp spacer appear only for a non-null, non-empty prefix, so a
                // null prefix and "" give the same layout.
                if (!prefix.isNullOrEmpty()) {
                    Text(prefix, fontSize = 16.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(
                    text = label,
                    color = SysaTraColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // Optional secondary line shown under the label
            if (!title.isNullOrEmpty()) {
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 4.dp),
                    color = SysaTraColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Stacks an optional custom-sentence card, then one card per option, then a centered escape text
 * that calls onEscape. An option shows as selected only when customSelected is false and its key
 * equals selectedKey. For example, customSelected=true with selectedKey="a" marks only the custom
 * card. If two options share a key, both show as selected.
 */
@Composable
fun SentencePickCardColumn(
    options: List<SentencePickOption>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    onEscape: () -> Unit,
    customText: String? = null,
    customSelected: Boolean = false,
    onCustomClick: () -> Unit = {},
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // isNullOrBlank treats whitespace-only custom text as absent. The chips use isNullOrEmpty
        // instead, so "  " would still show there.
        val hasCustom = !customText.isNullOrBlank()
        if (hasCustom) {
            // Because hasCustom is a separate val, customText keeps its nullable type here.
            // orEmpty satisfies that type, although the value is never null inside this branch.
            SentenceCard(
                title = customText.orEmpty(),
                selected = customSelected,
                onClick = onCustomClick,
                label = stringResource(QuestionnaireCopy.escapeCustomLabelRes()),
            )
        }
        options.forEach { option ->
            SentenceCard(
                title = option.text,
                selected = !customSelected && selectedKey == option.key,
                onClick = { onSelect(option.key) },
                label = null,
            )
        }
        // The escape text reads differently depending on whether custom text exists, but both
        // versions call the same onEscape.
        Text(
            text = if (hasCustom) {
                stringResource(QuestionnaireCopy.escapeEditRes())
            } else {
                stringResource(QuestionnaireCopy.escapeNotLikeRes())
            },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onEscape)
                .padding(vertical = 12.dp),
            color = SysaTraColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one full-width option card. Its Row is top-aligned, so the radio dot sits beside the first
 * line of a multi-line title. The weighted Column takes the remaining width, so long text wraps
 * instead of pushing the card wider. When selected, the fill is a lighter 8% primary tint than the
 * chip's.
 */
@Composable
private fun SentenceCard(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    label: String? = null,
) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(onClick = onClick)
            .then(
                if (selected) Modifier.border(1.dp, SysaTraColors.primary.copy(alpha = 0.3f), shape)
                else Modifier.border(1.dp, SysaTraColors.border, shape),
            ),
        shape = shape,
        color = if (selected) SysaTraColors.primary.copy(alpha = 0.08f) else SysaTraColors.surface,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            QuestionnaireRadioIndicator(selected = selected)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = SysaTraColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
                // The small primary-colored label appears under the title only when given;
                // SentencePickCardColumn passes one only for the custom card.
                if (!label.isNullOrEmpty()) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(top = 6.dp),
                        color = SysaTraColors.primary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shows a dialog with two modes, switched by showCustom. The default mode shows escapeBody and
 * calls onConfirmDefault; its dismiss button moves to the custom mode. The custom mode shows a
 * text field and returns the trimmed text through onCustom. None of the buttons hides the dialog
 * itself, so the caller must stop composing it. onDismissRequest covers back presses and taps
 * outside.
 */
@Composable
fun SentencePickEscapeDialog(
    defaultLabel: String,
    existingCustomText: String,
    onDismiss: () -> Unit,
    onConfirmDefault: () -> Unit,
    onCustom: (String) -> Unit,
) {
    var showCustom by remember { mutableStateOf(false) }
    // remember has no key, so existingCustomText only sets the starting value. If it changes while
    // the dialog stays composed, the field is not reset.
    var customText by remember { mutableStateOf(existingCustomText) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (showCustom) {
                // The button is disabled for blank input, and onClick checks again. Input such as
                // "  hi " reaches onCustom as "hi".
                TextButton(
                    onClick = {
                        val t = customText.trim()
                        if (t.isNotEmpty()) onCustom(t)
                    },
                    enabled = customText.trim().isNotEmpty(),
                ) {
                    Text(stringResource(QuestionnaireCopy.escapeCustomConfirmRes()))
                }
            } else {
                TextButton(onClick = onConfirmDefault) {
                    Text(stringResource(QuestionnaireCopy.escapeConfirmRes()))
                }
            }
        },
        dismissButton = {
            if (showCustom) {
                // Going back only flips the mode; customText is kept, so the typed text is still
                // there on return.
                TextButton(onClick = { showCustom = false }) {
                    Text(stringResource(QuestionnaireCopy.prevRes()))
                }
            } else {
                TextButton(onClick = { showCustom = true }) {
                    Text(stringResource(QuestionnaireCopy.escapeEditRes()))
                }
            }
        },
        title = {
            Text(
                text = if (showCustom) stringResource(QuestionnaireCopy.escapeCustomTitleRes()) else stringResource(QuestionnaireCopy.escapeTitleRes()),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            if (showCustom) {
                // The fixed 120dp height keeps room for several lines whether the field holds text
                // or shows its placeholder.
                OutlinedTextField(
                    value = customText,
                    onValueChange = { customText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    placeholder = {
                        Text(stringResource(QuestionnaireCopy.escapeCustomPlaceholderRes()))
                    },
                    colors = socialPublishTextFieldColors(),
                )
            } else {
                // escapeBody takes Resources and defaultLabel directly, so it is read from
                // LocalContext instead of stringResource.
                Text(
                    text = QuestionnaireCopy.escapeBody(LocalContext.current.resources, defaultLabel),
                    color = SysaTraColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        },
        containerColor = SysaTraColors.surface,
    )
}

/**
 * Draws a 48dp-tall rounded button with centered white text. When enabled is false, clickable
 * ignores taps and the fill drops to 40% primary. The text stays white in both states.
 */
@Composable
fun QuestionnairePrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .clickable(enabled = enabled, onClick = onClick),
        shape = shape,
        color = if (enabled) SysaTraColors.primary else SysaTraColors.primary.copy(alpha = 0.4f),
    ) {
        // fillMaxWidth on the inner Box centers the text across whatever width the caller's
        // modifier gives the Surface.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
