/*
 * Holds two fixed text styles for persona settings rows: a 15 sp medium title over a 13 sp regular
 * subtitle.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the writing-style persona settings. */
object StylePersonaSettingsUiSpec {
    val titleTextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    val subtitleTextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
}
