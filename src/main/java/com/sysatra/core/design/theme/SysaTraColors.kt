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

    /*
     * Lower-case role names, which most screens read. Each is the colour of the same name above.
     * A lower-case getter would compile to the same JVM method as its upper-case twin, so these
     * carry their own JVM names.
     */
    @get:JvmName("primaryRole") val primary = Primary
    @get:JvmName("primaryPressedRole") val primaryPressed = PrimaryPressed
    @get:JvmName("primarySubtleRole") val primarySubtle = PrimarySubtle
    @get:JvmName("primaryInkRole") val primaryInk = PrimaryInk
    @get:JvmName("primaryBadgeRole") val primaryBadge = PrimaryBadge
    @get:JvmName("accentRole") val accent = Accent
    @get:JvmName("secondaryRole") val secondary = Secondary
    @get:JvmName("secondaryLightRole") val secondaryLight = SecondaryLight
    @get:JvmName("secondarySubtleRole") val secondarySubtle = SecondarySubtle
    @get:JvmName("backgroundRole") val background = Background
    @get:JvmName("surfaceRole") val surface = Surface
    @get:JvmName("borderRole") val border = Border
    @get:JvmName("textPrimaryRole") val textPrimary = TextPrimary
    @get:JvmName("textSecondaryRole") val textSecondary = TextSecondary
    @get:JvmName("textTertiaryRole") val textTertiary = TextTertiary
    @get:JvmName("successRole") val success = Success
    @get:JvmName("warningRole") val warning = Warning
    @get:JvmName("errorRole") val error = Error
    @get:JvmName("unseenBadgeRole") val unseenBadge = UnseenBadge

    /* Further names some screens use for the roles above. */
    val brandPrimary   = Primary
    val primaryDark    = PrimaryPressed
    val primaryTint    = PrimarySubtle
    val text           = TextPrimary
    val textMuted      = TextTertiary
    val onSurface      = TextPrimary
    val onBackground   = TextPrimary
    val card           = Surface
    val surfaceElevated = Surface
    val hairline       = Border
    val statusWarning  = Warning
    val consentRevoke  = Error

    /* Tones with no role above. */
    val cardMuted   = Color(0xFFF7F3EE) // between Background and Surface
    val errorSubtle = Color(0xFFF6E3E3) // light fill behind Error
    val accentGold  = Color(0xFFE0B04A)
    val accentCoral = Color(0xFFE07A5F)
    val aether      = Color(0xFF3D6B7C) // SecondaryLight's blue
    val chinaRed    = Color(0xFFC8102E)

    /**
     * Ink scale: ink2 and ink3 are the secondary and tertiary text, ink5 the primary text, and
     * ink6 and inkDeep the darkest ink (full-screen viewer backdrops, text on gold).
     */
    val ink2    = TextSecondary
    val ink3    = TextTertiary
    val ink5    = TextPrimary
    val ink6    = Color(0xFF1A1510)
    val inkDeep = Color(0xFF1A1510)

    object PrintStatus {
        val NoneBg       = Color(0xFFE8E0D6)
        val NoneText     = Color(0xFF6B5E52)
        val PartialBg    = Color(0xFFFFF3D6)
        val PartialText  = Color(0xFF8A6B00)
        val AllBg        = Color(0xFFE2F0E8)
        val AllText      = Color(0xFF4A8F6A)

        // Lower-case names for the colours above; own JVM names as for the roles above.
        @get:JvmName("partialBgRole") val partialBg = PartialBg
        @get:JvmName("partialTextRole") val partialText = PartialText
        @get:JvmName("allBgRole") val allBg = AllBg
        @get:JvmName("allTextRole") val allText = AllText
        /** Tint for a finished print order. */
        val complete = AllText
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
        @get:JvmName("accentRole") val accent = Accent
        /**
         * A const val cannot hold a Dp, so this is a raw float converted at use.
         */
        const val BorderWidthDp = 3f
        const val FillAlpha     = 0.28f // 底色填充透明度
    }
}
