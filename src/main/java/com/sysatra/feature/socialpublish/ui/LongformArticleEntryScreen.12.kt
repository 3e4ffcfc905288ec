package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

// Borderless text field that shows the hint while empty and cuts input to maxLength.
@Composable
private fun LongformInlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    alignEnd: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int = Int.MAX_VALUE,
    onImeDone: (() -> Unit)? = null,
) {
    // The hint repeats this size and alignment so it sits where typed text will appear.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = SysaTraColors.textPrimary,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        fontSize = 15.sp,
    )
    // Input longer than maxLength keeps only its first maxLength chars, so pasting 12 characters
    // at maxLength 10 keeps the first 10. Only multi-line fields use the Default IME action, which
    // lets Enter add new lines.
    BasicTextField(
        value = value,
        onValueChange = { raw -> onValueChange(if (raw.length > maxLength) raw.take(maxLength) else raw) },
        modifier = modifier,
        textStyle = textStyle,
        singleLine = singleLine,
        cursorBrush = SolidColor(SysaTraColors.primary),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onImeDone?.invoke() }),
        decorationBox = { inner ->
            Box(contentAlignment = if (alignEnd) Alignment.CenterEnd else Alignment.TopStart) {
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        color = SysaTraColors.textTertiary,
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The inner field must be drawn exactly once. Drawing it after the hint puts the
                // text and cursor on top.
                inner()
            }
        },
    )
}
