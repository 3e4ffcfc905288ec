/*
 * Shows invite input in the form InviteInputFormat produces, while the field's real text stays as
 * typed. The offset mapping passes each cursor position to InviteInputFormat along with the
 * formatted string. This keeps selection and caret placement consistent between the raw and
 * displayed text.
 */
package com.sysatra.feature.albums

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.sysatra.core.common.InviteInputFormat

internal class InviteCodeVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = InviteInputFormat.formatInviteInput(text.text)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                InviteInputFormat.originalToTransformed(offset, formatted)

            override fun transformedToOriginal(offset: Int): Int =
                InviteInputFormat.transformedToOriginal(offset, formatted)
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
