/*
 * Shows a six-box SMS code entry that is driven by one nearly invisible text field stretched under
 * a row of digit boxes. Anything typed or pasted is cut down to at most six digits and kept in
 * local field state. It is then reported upward through onCodeChange, while the boxes draw the
 * caller's code. An effect keyed on code copies outside changes back into the field and fires
 * onComplete once each time the code reaches full length. Focus and the keyboard are requested
 * shortly after the first composition and again on tap.
 */
package com.sysatra.feature.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

import kotlinx.coroutines.delay

/**
 * Sets both the number of boxes drawn and the most digits ever kept.
 */
private const val SmsCodeLength = 6

/**
 * Keeps digit characters in order and then the first six, so "Code: 12-34 56 78" gives "123456",
 * and text with no digits gives an empty string.
 */
internal fun extractSmsCodeDigits(raw: String): String =
    raw.filter { it.isDigit() }.take(SmsCodeLength)

/**
 * On-screen digits driven by one hidden [BasicTextField]. Tapping shows the keyboard,
 * long-press pastes the clipboard.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SmsCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onComplete: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    var screenFocused by remember { mutableStateOf(false) }
    var submittedFull by remember { mutableStateOf(false) }
    // Holds the selection so the cursor always sits at the end; it is seeded once from code, and
    // later outside changes arrive through the effect keyed on code.
    val fieldValue = remember {
        mutableStateOf(TextFieldValue(code, TextRange(code.length)))
    }

    // Runs once when the input enters composition, and only acts if enabled held at that point.
    LaunchedEffect(Unit) {
        delay(350)
        if (enabled) {
            try {
                // A throw here is swallowed, so a failed request simply leaves the keyboard closed
                // until the row is tapped.
                focusRequester.requestFocus()
            } catch (_: Throwable) {
                // Ignored; tapping the row retries.
            }
            keyboard?.show()
        }
    }

    // Reruns on every change of code, so a parent that clears or replaces the code also resets the
    // hidden field.
    LaunchedEffect(code) {
        if (fieldValue.value.text != code) {
            fieldValue.value = TextFieldValue(code, TextRange(code.length))
        }
        when {
            code.length < SmsCodeLength -> submittedFull = false
            !submittedFull -> {
                submittedFull = true
                onComplete()
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp),
    ) {
        // Every edit is reduced to digits and the cursor is moved to the end, even when nothing is
        // reported: typing "a" after "12" leaves "12", which equals code, so the field is reset
        // without calling onCodeChange.
        BasicTextField(
            value = fieldValue.value,
            onValueChange = { next ->
                if (!enabled) return@BasicTextField
                val digits = extractSmsCodeDigits(next.text)
                fieldValue.value = TextFieldValue(digits, TextRange(digits.length))
                if (digits != code) onCodeChange(digits)
            },
            modifier = Modifier
                .matchParentSize()
                .alpha(0.02f)
                .focusRequester(focusRequester)
                .onFocusChanged { screenFocused = it.isFocused },
            enabled = enabled,
            readOnly = false,
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
        )
        // Declared after the field, so the row sits on top and receives taps; a tap focuses the
        // hidden field and opens the keyboard.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = {
                        if (enabled) {
                            try {
                                focusRequester.requestFocus()
                            } catch (_: Throwable) {
                                // ignore
                            }
                            keyboard?.show()
                        }
                    },
                    onLongClick = {
                        if (!enabled) return@combinedClickable
                        val raw = clipboard.getText()?.text.orEmpty()
                        val digits = extractSmsCodeDigits(raw)
                        if (digits.isEmpty()) return@combinedClickable
                        fieldValue.value = TextFieldValue(digits, TextRange(digits.length))
                        onCodeChange(digits)
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each box shows the character of code at its index, or stays blank past the end.
            repeat(SmsCodeLength) { index ->
                val digit = code.getOrNull(index)?.toString().orEmpty()
                // Highlights the next empty slot, clamped to the last box: code "123" marks index
                // 3, and a full "123456" gives 6, which clamps to 5. The highlight shows only
                // while the hidden field is focused and enabled.
                val focused = screenFocused && enabled && index == code.length.coerceAtMost(SmsCodeLength - 1)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .border(
                            width = if (focused) 1.5.dp else 1.dp,
                            color = if (focused) SysaTraColors.primary else SysaTraColors.border,
                            shape = RoundedCornerShape(SysaTraRadius.sm.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = digit,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = SysaTraColors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
