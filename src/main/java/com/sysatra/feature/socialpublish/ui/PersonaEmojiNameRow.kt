package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A persona's emoji box and name field side by side. The emoji keeps at most two UTF-16 chars;
 * the keyboard's done action calls [onSubmit].
 */
@Composable
fun PersonaEmojiNameRow(
    emoji: String,
    name: String,
    onEmojiChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    namePlaceholder: String,
    emojiPlaceholder: String,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit = {},
) {
    val shape = RoundedCornerShape(SocialPublishFieldStyle.CORNER_DP.dp)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SocialPublishFieldStyle.ROW_SPACING_DP.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = emoji,
            onValueChange = {
                val cut = it.take(2)
                onEmojiChange(if (cut.lastOrNull()?.isHighSurrogate() == true) cut.dropLast(1) else cut)
            },
            modifier = Modifier.size(SocialPublishFieldStyle.EMOJI_BOX_DP.dp),
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(textAlign = TextAlign.Center),
            placeholder = { SocialPublishPlaceholderText(text = emojiPlaceholder) },
            shape = shape,
            colors = socialPublishTextFieldColors(),
        )
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = SocialPublishFieldStyle.MIN_FIELD_HEIGHT_DP.dp),
            singleLine = true,
            placeholder = { SocialPublishPlaceholderText(text = namePlaceholder) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            shape = shape,
            colors = socialPublishTextFieldColors(),
        )
    }
}
