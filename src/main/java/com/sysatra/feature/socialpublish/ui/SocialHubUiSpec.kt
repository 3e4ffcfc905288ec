/*
 * Holds fixed Compose text styles for the publishing hub. They range from a 22 sp bold hero title
 * down to 13 sp section labels, and screens read them as plain properties.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the publishing hub and the memoir sections shown in it. */
object SocialHubUiSpec {
    val heroTitleTextStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
    val compactTitleTextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val sectionLabelTextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    val settingsRowTitleTextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    /**
     * Body and emphasis body share the 14 sp size and 20 sp line height, so swapping one for the
     * other changes only the weight.
     */
    val bodyTextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val emphasisBodyTextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
}
