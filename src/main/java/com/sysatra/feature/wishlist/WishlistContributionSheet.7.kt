package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

/** Toggleable chips; a selected chip is also shown as checked. */
@Composable
private fun FlowRowScope.ToggleTagChips(
    tags: List<String>,
    selectedTags: Set<String>,
    tagLabel: (String) -> String,
    enabled: Boolean,
    onToggleTag: (String) -> Unit,
) {
    tags.forEach { tag ->
        val selected = tag in selectedTags
        // The selection state is passed twice, so a chip is checked only while it is selected.
        Chip(tagLabel(tag), selected, enabled, selected) {
            onToggleTag(tag)
        }
    }
}

/** Tags the contributor added themselves; tapping one removes it. */
@Composable
private fun FlowRowScope.CustomTagChips(
    tags: List<String>,
    enabled: Boolean,
    onRemoveTag: (String) -> Unit,
) {
    tags.forEach { tag ->
        Chip(tag, true, enabled, removable = true) {
            onRemoveTag(tag)
        }
    }
}

/** Suggested tags; tapping one adds it. */
@Composable
private fun FlowRowScope.SuggestedTagChips(
    tags: List<String>,
    enabled: Boolean,
    onAddTag: (String) -> Unit,
) {
    tags.forEach { tag ->
        Chip(tag, false, enabled, addable = true) {
            onAddTag(tag)
        }
    }
}

/** Single-line input with a placeholder shown while it is empty. */
@Composable
private fun SingleLineNoteField(
    onFocusChange: (Boolean) -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocusChange(it.isFocused) },
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 15.sp),
        singleLine = true,
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder shows only while the value is empty. inner() is still called in
                // both cases, because without it the field would have no visible text or cursor.
                Text(placeholder, color = SysaTraColors.textTertiary, fontSize = 15.sp)
            }
            inner()
        },
    )
}

/** Multi-line comment input with at least 84dp of height. */
@Composable
private fun CommentField(
    onFocusChange: (Boolean) -> Unit,
    comment: String,
    onCommentChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Without singleLine, Enter adds line breaks, so the field grows past its 84dp minimum.
    BasicTextField(
        value = comment,
        onValueChange = onCommentChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 84.dp)
                .onFocusChanged { onFocusChange(it.isFocused) },
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 16.sp),
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            if (comment.isEmpty()) {
                // The placeholder is sized at 16sp to match the text style, so the typed text
                // replaces it at the same size.
                Text(
                    stringResource(R.string.wishlist_poi_comment_placeholder),
                    color = SysaTraColors.textTertiary,
                    fontSize = 16.sp
                )
            }
            inner()
        },
    )
}

/** Label for a rating in half-star steps; anything not matched falls back to the 5-star label. */
@Composable
private fun ratingLabel(rating: Double): String =
    stringResource(
        when (rating) {
            // A `when` on a Double matches only exact values, so only the eight half steps from
            // 1.0 to 4.5 get their own label. Anything else, including 5.0, 0.0 or 1.25, falls to
            // the 5-star label.
            1.0 -> R.string.wishlist_poi_rate_1
            1.5 -> R.string.wishlist_poi_rate_1_5
            2.0 -> R.string.wishlist_poi_rate_2
            2.5 -> R.string.wishlist_poi_rate_2_5
            3.0 -> R.string.wishlist_poi_rate_3
            3.5 -> R.string.wishlist_poi_rate_3_5
            4.0 -> R.string.wishlist_poi_rate_4
            4.5 -> R.string.wishlist_poi_rate_4_5
            else -> R.string.wishlist_poi_rate_5
        },
    )
