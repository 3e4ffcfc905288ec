/*
 * Holds fixed text styles for the timeline's post hint, all between 12 and 14 sp.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the timeline's weak "write a post" hint. */
object TimelineWeakSuggestUiSpec {
    val titleTextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    /**
     * This is the only style here with no weight set, so it uses the default weight.
     */
    val secondaryTextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val actionTextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
}
