package com.sysatra.core.design.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dark ("Dk") colours for screens drawn on a dark page, built from the SysaTra palette.
 * Fg1 to Fg3 are text from strongest to faintest; Surface1 and Card2Bg sit above Bg.
 */
object NestColors {
    val BgDk       = Color(0xFF1A1510)
    val Surface1Dk = Color(0xFF2A231C)
    val Card2BgDk  = Color(0xFF3A3027)

    val Fg1Dk = SysaTraColors.Background
    val Fg2Dk = Color(0xFFC9BEB2)
    val Fg3Dk = SysaTraColors.TextTertiary

    val BrandDk = SysaTraColors.Accent

    val Success = SysaTraColors.Success
    val Warning = SysaTraColors.Warning
    val Error   = SysaTraColors.Error
}

object NestShapes {
    val Card: Shape = RoundedCornerShape(SysaTraRadius.Lg.dp)
}

object NestTypography {
    val h2      = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold)
    val body    = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val caption = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val micro   = TextStyle(fontSize = 11.sp, lineHeight = 16.sp)
}
