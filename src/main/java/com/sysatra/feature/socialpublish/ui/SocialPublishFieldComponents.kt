/*
 * Gives the publishing form fields one shared look. The outlined field colors keep the same fill
 * and placeholder color whether the field is focused or not. Only the border changes, from a
 * hairline to the theme primary on focus. A small Text wrapper applies the same placeholder color.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.sysatra.core.design.theme.SysaTraColors

/** Outlined text field colors of the publishing forms: surface fill, hairline border. */
@Composable
fun socialPublishTextFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedContainerColor = SocialPublishFieldStyle.Fill,
        unfocusedContainerColor = SocialPublishFieldStyle.Fill,
        focusedBorderColor = SysaTraColors.primary,
        unfocusedBorderColor = SocialPublishFieldStyle.Hairline,
        cursorColor = SysaTraColors.primary,
        focusedPlaceholderColor = SocialPublishFieldStyle.Placeholder,
        unfocusedPlaceholderColor = SocialPublishFieldStyle.Placeholder,
    )

/** Placeholder text of the publishing form fields. */
@Composable
fun SocialPublishPlaceholderText(text: String) {
    // This color matches the placeholder color set in socialPublishTextFieldColors, so both agree
    // whichever one ends up applied.
    Text(text = text, color = SocialPublishFieldStyle.Placeholder)
}
