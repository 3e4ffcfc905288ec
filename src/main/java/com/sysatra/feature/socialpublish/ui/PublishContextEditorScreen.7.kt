package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

// Underline-styled text field: a borderless text input with a placeholder and a divider below it.
@Composable
private fun ProductUnderlineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Multi-line mode is capped at two lines, single-line mode at one.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else 2,
            textStyle = PublishContextEditorUiSpec.bodyTextStyle.copy(color = SysaTraColors.textPrimary),
            cursorBrush = SolidColor(SysaTraColors.primary),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // The placeholder shows only while the value is empty. It shares the padded
                    // box with the text and is drawn first, so both start at the same spot.
                    if (value.isEmpty()) {
                        SocialPublishPlaceholderText(
                            placeholder,
                            style = PublishContextEditorUiSpec.bodyTextStyle
                        )
                    }
                    // The decoration box must call inner exactly once, or the field shows no
                    // editable text or cursor.
                    inner()
                }
            }
        )
        // This divider is the underline, drawn in the border colour at 55% alpha.
        HorizontalDivider(color = SysaTraColors.border.copy(0.55f))
    }
}
