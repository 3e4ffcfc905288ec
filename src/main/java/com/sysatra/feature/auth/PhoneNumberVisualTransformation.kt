/*
 * Shows raw phone digits in a Compose text field as the output of formatPhoneDigits. It maps
 * cursor positions in both directions, so selection stays consistent between the raw and the
 * formatted text.
 */
package com.sysatra.feature.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class PhoneNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val formatted = formatPhoneDigits(digits)
        // Accounts for the separators inserted after the 3rd and 7th digit.
        val offsetMapping =
            object : OffsetMapping {
                // Raw offsets 0 to 3 stay put, 4 to 7 shift by one, and later ones shift by two.
                // For example, raw offset 5 becomes 6, and results never exceed the formatted
                // length.
                override fun originalToTransformed(offset: Int): Int =
                    when {
                        offset <= 3 -> offset
                        offset <= 7 -> offset + 1
                        else -> (offset + 2).coerceAtMost(formatted.length)
                    }

                // This reverses the shift: transformed offset 8 gives 7, 10 gives 8, and the
                // clamps keep the result inside the raw digits.
                override fun transformedToOriginal(offset: Int): Int =
                    when {
                        offset <= 3 -> offset
                        offset <= 8 -> (offset - 1).coerceAtLeast(0)
                        else -> (offset - 2).coerceAtMost(digits.length)
                    }
            }
        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
