package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.KeyFactFieldSpec
import com.sysatra.feature.socialpublish.domain.LongformSupplementaryFieldSpec

/**
 * One supplementary field row. Depending on the field spec it is a picker menu, a
 * point-of-interest row that reports a click, a multiline text field, or a single-line
 * inline text field; typed text is capped at the spec's maximum length.
 */
@Composable
private fun SupplementaryFieldRow(
    spec: KeyFactFieldSpec,
    value: String,
    isLast: Boolean,
    onValueChange: (String) -> Unit,
    onPoiClick: (String) -> Unit,
    onDone: () -> Unit
) {
    // The checks run in this order, so an id that is both a picker and a POI, multiline or
    // number-pad field is always shown as a picker.
    val pickerOptions = LongformSupplementaryFieldSpec.pickerOptions(spec.id)
    if (pickerOptions != null) {
        LongformFormMenuRow(
            label = spec.label,
            value = LongformSupplementaryFieldSpec.pickerDisplayName(spec.id, value),
            placeholder = spec.placeholder,
            isFirst = true,
            isLast = isLast,
            showDivider = true,
            options = pickerOptions,
            isEnabled = true,
            onSelect = onValueChange
        )
    } else if (LongformSupplementaryFieldSpec.isPoiField(spec.id)) {
        // The value is only displayed here; the click hands spec.id to the caller, which is
        // expected to supply the new value.
        LongformGroupedRow(
            isLast = isLast,
            onClick = { onPoiClick(spec.id) }
        ) {
            LongformFieldLabel(spec.label)
            Spacer(Modifier.width(8.dp))
            // Both the text and its colour test isBlank(), so a whitespace-only value shows the
            // placeholder in the tertiary colour.
            Text(
                text = value.ifBlank { spec.placeholder },
                modifier = Modifier.weight(1f),
                color = if (value.isBlank()) {
                    SysaTraColors.textTertiary
                } else {
                    SysaTraColors.textPrimary
                },
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The arrow is decorative, so it has no content description; the row's click carries
            // the action.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textTertiary,
                modifier = Modifier.size(18.dp)
            )
        }
    } else if (LongformSupplementaryFieldSpec.isMultilineField(spec.id)) {
        // The label sits above the field and the field is at least 88dp tall to leave room for
        // several lines.
        LongformGroupedRow(isLast = isLast) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = spec.label,
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                // take() keeps only the first maxChars characters, so a 14-character paste into a
                // 10-character field stores 10; a negative maxChars would make take() throw.
                LongformInlineTextField(
                    value = value,
                    onValueChange = { onValueChange(it.take(spec.maxChars)) },
                    placeholder = spec.placeholder,
                    readOnly = false,
                    singleLine = false,
                    maxChars = spec.maxChars,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .heightIn(min = 88.dp)
                )
            }
        }
    } else {
        LongformGroupedRow(isLast = isLast) {
            LongformFieldLabel(spec.label)
            Spacer(Modifier.width(8.dp))
            // Only this single-line branch forwards onDone; the other branches never call it.
            LongformInlineTextField(
                value = value,
                onValueChange = { onValueChange(it.take(spec.maxChars)) },
                placeholder = spec.placeholder,
                readOnly = false,
                singleLine = true,
                // Number-pad fields get a numeric keyboard, all others the text keyboard.
                keyboardType = if (LongformSupplementaryFieldSpec.isNumberPadField(spec.id)) {
                    KeyboardType.Number
                } else {
                    KeyboardType.Text
                },
                maxChars = spec.maxChars,
                onDone = onDone,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
