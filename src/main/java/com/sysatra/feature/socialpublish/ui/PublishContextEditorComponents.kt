/*
 * Builds the Compose pieces of the publish-context editor: titled section cards, two-column chip
 * grids for single or multiple choice, and an editor for up to three caption style examples with
 * adoptable suggestions. Both grids hand layout to one private two-column builder and report
 * choices through callbacks, holding no selection state themselves. The examples editor never
 * changes the profile directly. Every edit, addition, removal or adoption is passed to onUpdate as
 * a function from the current profile to a new one, so the caller applies it to whatever profile
 * is current at that moment. The only local state is the expanded flag of each archetype dropdown.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionStyleExample
import com.sysatra.feature.socialpublish.domain.StyleExampleSuggestionPool

/**
 * Places the title above the surface rather than inside it. The caller's content gets the card's
 * 14dp horizontal and 4dp vertical padding, while the label sits 4dp in from the card edge.
 */
@Composable
internal fun PublishContextEditorSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = SysaTraColors.textSecondary,
            style = PublishContextEditorUiSpec.sectionLabelTextStyle,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = SysaTraColors.surface,
            shadowElevation = 0.5.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            ) {
                content()
            }
        }
    }
}

/**
 * Selection is decided by equality with selected, so if selected matches no option, no chip is
 * highlighted. Tapping a chip reports its option even when it is already selected, and the caller
 * decides whether that changes anything.
 */
@Composable
internal fun <T> PublishContextSingleSelectGrid(
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    PublishContextChipGrid(
        count = options.size,
        modifier = modifier,
    ) { index ->
        val option = options[index]
        PublishContextOptionChip(
            label = label(option),
            selected = option == selected,
            onClick = { onSelect(option) },
        )
    }
}

/**
 * Each chip reports the state it should move to: tapping a selected option sends (option, false),
 * and tapping an unselected one sends (option, true). The set is not changed here, so a chip only
 * flips once the caller passes in a new selected set.
 */
@Composable
internal fun <T> PublishContextMultiSelectGrid(
    options: List<T>,
    selected: Set<T>,
    label: @Composable (T) -> String,
    onToggle: (T, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    PublishContextChipGrid(
        count = options.size,
        modifier = modifier,
    ) { index ->
        val option = options[index]
        val isSelected = option in selected
        PublishContextOptionChip(
            label = label(option),
            selected = isSelected,
            onClick = { onToggle(option, !isSelected) },
        )
    }
}

/**
 * Lays out count cells in rows of two and asks content for each index in order. Example: count 5
 * gives rows starting at 0, 2 and 4, and the last row holds index 4 plus a spacer. With count 0 no
 * rows are drawn and only the padded empty column remains.
 */
@Composable
private fun PublishContextChipGrid(
    count: Int,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    // 去掉最小交互尺寸，让芯片按两列紧凑排列。
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // row is the index of the first cell in each row, stepping by two.
            for (row in 0 until count step 2) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (column in 0 until 2) {
                        val index = row + column
                        if (index < count) {
                            // Weight has to be set on a direct child of the Row, so the slot box
                            // carries it and the chip inside fills that box.
                            BoxedChipSlot(
                                modifier = Modifier.weight(1f),
                            ) {
                                content(index)
                            }
                        } else {
                            // A weighted spacer fills the missing second cell, so a lone last chip
                            // keeps half the width instead of stretching across the row.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Exists only to take the weighted modifier from the grid row and host one cell.
 */
@Composable
private fun BoxedChipSlot(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier) {
        content()
    }
}

/**
 * A 50 percent corner makes the chip a pill at any height. Selected chips get a faint primary fill
 * and primary text, and the others get a faint border-tinted fill and secondary text. The label is
 * centered because the grid stretches each chip to its cell width.
 */
@Composable
internal fun PublishContextOptionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val background = if (selected) {
        SysaTraColors.primary.copy(alpha = 0.12f)
    } else {
        SysaTraColors.border.copy(alpha = 0.25f)
    }
    val contentColor = if (selected) SysaTraColors.primary else SysaTraColors.textSecondary
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(50),
        color = background,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 8.dp,
            ),
            style = PublishContextEditorUiSpec.chipTextStyle,
            color = contentColor,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Adds 8dp above and below the line so it can sit between rows inside a section card without extra
 * spacers.
 */
@Composable
internal fun PublishContextEditorDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(vertical = 8.dp),
        color = SysaTraColors.border.copy(alpha = 0.55f),
    )
}

/**
 * The 8dp top padding separates this secondary-colored note from the section content above it.
 */
@Composable
internal fun SectionFooter(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.padding(top = 8.dp),
        color = SysaTraColors.textSecondary,
        style = PublishContextEditorUiSpec.bodyTextStyle,
    )
}

/**
 * Renders the example cards, an add button while fewer than three exist, and a row of suggestions.
 * Each callback captures the card index from this composition but edits the profile that onUpdate
 * passes in. That is why every indexed write first checks that the index still exists in that
 * list.
 */
@Composable
internal fun PublishContextStyleExamplesEditor(
    profile: PublishContextProfile,
    query: String?,
    onUpdate: ((PublishContextProfile) -> PublishContextProfile) -> Unit,
) {
    // 建议句子中排除已经被采纳到对标文案里的内容。
    val existingTexts = profile.styleExamples.map { it.text.trim() }.toSet()
    // Suggestions depend on the profile's caption archetype and the optional query, and they are
    // recomputed on each recomposition. A suggestion is hidden when its trimmed text equals a
    // trimmed existing example, so an example saved as " abc " hides the suggestion "abc".
    val suggestions = StyleExampleSuggestionPool.suggestions(profile.captionArchetype, query).filter {
        it.text.trim() !in existingTexts
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(PublishContextEditorCopy.examplesIntroRes()),
            color = SysaTraColors.textSecondary,
            style = PublishContextEditorUiSpec.bodyTextStyle,
        )
        // Cards are emitted by position without keys. After a removal, each later example is shown
        // in the slot of the card before it, including that slot's remembered dropdown state.
        profile.styleExamples.forEachIndexed { index, example ->
            StyleExampleCard(
                example = example,
                onTextChange = { text ->
                    onUpdate { current ->
                        current.copy(
                            styleExamples = current.styleExamples.toMutableList().also { list ->
                                if (index in list.indices) {
                                    // Text is capped at 150 characters, and the field displays
                                    // example.text. Pasting 200 characters therefore leaves only
                                    // the first 150 in both the profile and the field.
                                    list[index] = list[index].copy(text = text.take(150))
                                }
                            },
                        )
                    }
                },
                onArchetypeChange = { archetype ->
                    onUpdate { current ->
                        current.copy(
                            styleExamples = current.styleExamples.toMutableList().also { list ->
                                if (index in list.indices) {
                                    // Rebuilds the example with its current text and passes the
                                    // chosen archetype's wireValue as the second argument, the
                                    // same positional form the add and adopt paths use.
                                    list[index] = list[index].copy(list[index].text, archetype.wireValue)
                                }
                            },
                        )
                    }
                },
                onRemove = {
                    onUpdate { current ->
                        current.copy(
                            styleExamples = current.styleExamples.toMutableList().also { list ->
                                if (index in list.indices) list.removeAt(index)
                            },
                        )
                    }
                },
            )
        }
        // The limit of three examples governs this add button and adopting a suggestion below.
        if (profile.styleExamples.size < 3) {
            // A new example starts with empty text and takes the wireValue of the profile's
            // caption archetype, so its card opens showing the placeholder.
            TextButton(
                onClick = {
                    onUpdate { current ->
                        current.copy(
                            styleExamples = current.styleExamples + SocialCaptionStyleExample(
                                "",
                                current.captionArchetype.wireValue,
                            ),
                        )
                    }
                },
                content = {
                    Text(
                        text = stringResource(PublishContextEditorCopy.examplesAddRes()),
                        color = SysaTraColors.primaryDark,
                        style = PublishContextEditorUiSpec.bodyTextStyle.copy(fontWeight = FontWeight.SemiBold),
                    )
                },
            )
        }
        // 建议卡片：一键采纳为新的对标文案。
        if (suggestions.isNotEmpty()) {
            // The title and the row appear only when at least one suggestion survives the filter.
            Text(
                text = stringResource(PublishContextEditorCopy.examplesSuggestionsTitleRes()),
                color = SysaTraColors.textSecondary,
                style = PublishContextEditorUiSpec.bodyTextStyle.copy(fontWeight = FontWeight.SemiBold),
            )
            // Adoption rechecks the limit on the profile handed to onUpdate and returns that
            // profile unchanged if it already has three examples, because enabled reflects only
            // the profile from this composition. An adopted example takes the suggestion's text
            // and the wireValue of the suggestion's own archetype, not the profile's.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by suggestion text so each card keeps its identity as adopted ones
                // leave the row. LazyRow does not allow two items with the same key.
                items(suggestions, key = { it.text }) { suggestion ->
                    StyleSuggestionCard(
                        suggestion = suggestion,
                        enabled = profile.styleExamples.size < 3,
                        onAdopt = {
                            onUpdate { current ->
                                if (current.styleExamples.size >= 3) current else current.copy(
                                    styleExamples = current.styleExamples + SocialCaptionStyleExample(
                                        suggestion.text,
                                        suggestion.archetype.wireValue,
                                    ),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * The card stays fully visible when enabled is false; only the adopt label stops reacting to taps,
 * and it keeps its colors. The preview text is cut at three lines, and the width is fixed at 168dp
 * so the cards scroll sideways in the row.
 */
@Composable
internal fun StyleSuggestionCard(
    suggestion: StyleExampleSuggestionPool.Suggestion,
    enabled: Boolean,
    onAdopt: () -> Unit,
) {
    Surface(
        modifier = Modifier.width(168.dp),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.background,
        border = BorderStroke(0.5.dp, SysaTraColors.border.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(PublishContextCopy.archetypeRes(suggestion.archetype)),
                color = SysaTraColors.primary,
                style = PublishContextEditorUiSpec.bodyTextStyle.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = suggestion.text,
                color = SysaTraColors.textPrimary,
                maxLines = 3,
                style = PublishContextEditorUiSpec.bodyTextStyle,
            )
            // Clip comes before background and clickable, so both the tint and the touch ripple
            // follow the pill shape. Padding comes last, so it enlarges the tappable area around
            // the label.
            Text(
                text = stringResource(PublishContextEditorCopy.examplesAdoptRes()),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(SysaTraColors.primary.copy(alpha = 0.10f))
                    .clickable(enabled = enabled, onClick = onAdopt)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = SysaTraColors.primary,
                style = PublishContextEditorUiSpec.bodyTextStyle.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Shows one example as an editable text field with a remove icon, with its archetype menu below.
 * It holds no text state: every keystroke goes to onTextChange, and the field shows only what
 * comes back as example.text.
 */
@Composable
private fun StyleExampleCard(
    example: SocialCaptionStyleExample,
    onTextChange: (String) -> Unit,
    onArchetypeChange: (SocialCaptionArchetype) -> Unit,
    onRemove: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.background,
        border = BorderStroke(1.dp, SysaTraColors.border.copy(alpha = 0.5f)),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // minLines 2 and maxLines 6 bound the field height; text longer than six lines
                // scrolls inside the field.
                BasicTextField(
                    value = example.text,
                    onValueChange = onTextChange,
                    modifier = Modifier.weight(1f),
                    textStyle = PublishContextEditorUiSpec.bodyTextStyle.copy(color = SysaTraColors.textPrimary),
                    singleLine = false,
                    minLines = 2,
                    maxLines = 6,
                    cursorBrush = SolidColor(SysaTraColors.primary),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn in the same box, beneath the inner field,
                            // and only while the text is empty, so it disappears with the first
                            // typed character.
                            if (example.text.isEmpty()) {
                                Text(
                                    text = stringResource(PublishContextEditorCopy.examplesPlaceholderRes()),
                                    color = SocialPublishFieldStyle.Placeholder,
                                    style = PublishContextEditorUiSpec.bodyTextStyle,
                                )
                            }
                            inner()
                        }
                    },
                )
                // The icon is itself the remove control. It is clipped to a circle so the ripple
                // stays round, and it carries a content description because it has no visible
                // label.
                Icon(
                    imageVector = Icons.Filled.RemoveCircleOutline,
                    contentDescription = stringResource(PublishContextEditorCopy.examplesRemoveA11yRes()),
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onRemove),
                    tint = SysaTraColors.error,
                )
            }
            StyleExampleArchetypeMenu(
                archetype = example.archetype,
                onArchetypeChange = onArchetypeChange,
            )
        }
    }
}

/**
 * Shows the current archetype as a tappable label and opens a menu listing every
 * SocialCaptionArchetype entry in declaration order. expanded is remembered for this call site and
 * starts false. Tapping the label sets it, and both dismissing the menu and choosing an entry
 * clear it.
 */
@Composable
private fun StyleExampleArchetypeMenu(
    archetype: SocialCaptionArchetype,
    onArchetypeChange: (SocialCaptionArchetype) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the label row, so the menu opens at the label's position.
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .clickable { expanded = true }
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons have no content description because the archetype text between them
            // already names the control.
            Icon(
                imageVector = Icons.Outlined.Sell,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.textSecondary,
            )
            Text(
                text = stringResource(PublishContextCopy.archetypeRes(archetype)),
                color = SysaTraColors.textSecondary,
                style = PublishContextEditorUiSpec.chipTextStyle,
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = SysaTraColors.textSecondary,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            SocialCaptionArchetype.entries.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(PublishContextCopy.archetypeRes(option)),
                            color = when {
                                // Only the entry equal to the current archetype is tinted primary;
                                // choosing that entry again still calls onArchetypeChange.
                                archetype == option -> SysaTraColors.primary
                                else -> SysaTraColors.textPrimary
                            },
                        )
                    },
                    onClick = {
                        onArchetypeChange(option)
                        expanded = false
                    },
                )
            }
        }
    }
}
