package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text styles and paddings of the publish context editor. */
object PublishContextEditorUiSpec {
    val titleTextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val sectionLabelTextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    val bodyTextStyle = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
    val chipTextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val buttonTextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    val controlPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
}
