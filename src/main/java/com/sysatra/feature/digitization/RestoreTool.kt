/*
 * Lists the restore tools the workbench offers, pairing each with a key string, an icon and two
 * flags, and maps each tool to its title and subtitle string resources. The when expressions have
 * no else branch, so adding a constant fails compilation until both resource mappings cover it.
 */
package com.sysatra.feature.digitization

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.BlurOn
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Healing
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * apiKey is a lowercase identifier for each tool. recommended and enhanced default to false, so
 * only DEBLUR is recommended and only AI_REFRESH_PRO is enhanced.
 */
enum class RestoreTool(
    val apiKey: String,
    val icon: ImageVector,
    val recommended: Boolean = false,
    val enhanced: Boolean = false,
) {
    AI_REFRESH("ai_refresh", Icons.Outlined.AutoAwesome),
    AI_REFRESH_PRO("ai_refresh_pro", Icons.Outlined.AutoAwesome, enhanced = true),
    DEBLUR("deblur", Icons.Outlined.BlurOn, recommended = true),
    REFRESH("refresh", Icons.Outlined.WbSunny),
    UPSCALE("upscale", Icons.Outlined.OpenInFull),
    FACE("face", Icons.Outlined.Face),
    DENOISE("denoise", Icons.Outlined.AutoFixHigh),
    DESCRATCH("descratch", Icons.Outlined.Healing),
    /**
     * INPAINT shares the AutoAwesome icon with both AI refresh tools, so the icon alone does not
     * identify a tool.
     */
    INPAINT("inpaint", Icons.Outlined.AutoAwesome),
    COLORIZE("colorize", Icons.Outlined.Palette),
    ;

    fun titleRes(): Int = when (this) {
        AI_REFRESH -> R.string.digit_tool_ai_refresh_title
        AI_REFRESH_PRO -> R.string.digit_tool_ai_refresh_pro_title
        DEBLUR -> R.string.digit_tool_deblur_title
        REFRESH -> R.string.digit_tool_refresh_title
        UPSCALE -> R.string.digit_tool_upscale_title
        FACE -> R.string.digit_tool_face_title
        DENOISE -> R.string.digit_tool_denoise_title
        DESCRATCH -> R.string.digit_tool_descratch_title
        INPAINT -> R.string.digit_tool_inpaint_title
        COLORIZE -> R.string.digit_tool_colorize_title
    }

    fun subtitleRes(): Int = when (this) {
        AI_REFRESH -> R.string.digit_tool_ai_refresh_subtitle
        AI_REFRESH_PRO -> R.string.digit_tool_ai_refresh_pro_subtitle
        DEBLUR -> R.string.digit_tool_deblur_subtitle
        REFRESH -> R.string.digit_tool_refresh_subtitle
        UPSCALE -> R.string.digit_tool_upscale_subtitle
        FACE -> R.string.digit_tool_face_subtitle
        DENOISE -> R.string.digit_tool_denoise_subtitle
        DESCRATCH -> R.string.digit_tool_descratch_subtitle
        INPAINT -> R.string.digit_tool_inpaint_subtitle
        COLORIZE -> R.string.digit_tool_colorize_subtitle
    }

    companion object {
        /**
         * Built from entries, so it follows declaration order: AI_REFRESH comes first, COLORIZE
         * last, and reordering the constants above reorders this list.
         */
        val workbenchOrder: List<RestoreTool> = entries
    }
}
