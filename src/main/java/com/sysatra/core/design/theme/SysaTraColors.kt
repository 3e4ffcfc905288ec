package com.sysatra.core.design.theme

import androidx.compose.ui.graphics.Color

/**
 * Roles here are raw colors; the theme maps them to Material roles.
 */
object SysaTraColors {
    val Primary         = Color(0xFFC4774A)
    val PrimaryPressed  = Color(0xFFA86138)
    val PrimarySubtle   = Color(0xFFF5E6DC)
    val PrimaryInk      = Color(0xFF8F4B24)
    /**
     * Same value as PrimaryInk but a separate name, so either can change alone.
     */
    val PrimaryBadge    = Color(0xFF8F4B24)

    val Accent          = Color(0xFFE8A87C)
    val Secondary       = Color(0xFF2D4A5C)
    val SecondaryLight  = Color(0xFF3D6B7C)
    val SecondarySubtle = Color(0xFFE3EAEE)
    val StampRed        = Color(0xFFA8453A)

    val Background      = Color(0xFFF2EDE6)
    val Surface         = Color(0xFFFFFFFF)
    val Border          = Color(0xFFE0D6C8)

    val TextPrimary   = Color(0xFF2C2419)
    val TextSecondary = Color(0xFF6B5E52)
    val TextTertiary  = Color(0xFF9A8B7E)

    val Success = Color(0xFF4A8F6A)
    val Warning = Color(0xFFD4A017)
    val Error   = Color(0xFFC45C5C)
    val Info    = Color(0xFF5B7C99)

    val UnseenBadge = Color(0xFFFF3B30)
    val WeChatGreen = Color(0xFF07C160)

    object PrintStatus {
        val NoneBg       = Color(0xFFE8E0D6)
        val NoneText     = Color(0xFF6B5E52)
        val PartialBg    = Color(0xFFFFF3D6)
        val PartialText  = Color(0xFF8A6B00)
        val AllBg        = Color(0xFFE2F0E8)
        val AllText      = Color(0xFF4A8F6A)
    }

    /**
     * 拖拽放入目标时的高亮描边参数。
     */
    object DropTarget {
        /**
         * Qualified because a bare Accent here would refer to this property itself.
         */
        val Accent = SysaTraColors.Accent
        val Plus   = Primary
        /**
         * A const val cannot hold a Dp, so this is a raw float converted at use.
         */
        const val BorderWidthDp = 3f
        const val FillAlpha     = 0.28f // 底色填充透明度
    }
}
