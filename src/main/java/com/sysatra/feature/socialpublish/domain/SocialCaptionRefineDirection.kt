/*
 * Serializable refinement directions, each carrying a wire name plus two labels: a hard-coded
 * Chinese string and an Android string resource ID. Both label getters are exhaustive whens, so a
 * new entry will not compile until it gets both a label and a resource.
 */
package com.sysatra.feature.socialpublish.domain

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionRefineDirection(val wireValue: String) {
    @SerialName("more_casual")
    MORE_CASUAL("more_casual"),

    @SerialName("more_literary")
    MORE_LITERARY("more_literary"),

    @SerialName("more_restrained")
    MORE_RESTRAINED("more_restrained"),

    @SerialName("shorter")
    SHORTER("shorter"),

    @SerialName("more_detailed")
    MORE_DETAILED("more_detailed"),

    @SerialName("change_angle")
    CHANGE_ANGLE("change_angle"),
    ;

    /**
     * Returns fixed text regardless of device locale, unlike displayLabelRes, which resolves
     * through Android resources.
     */
    val displayLabel: String
        get() =
            when (this) {
                MORE_CASUAL -> "更口语"
                MORE_LITERARY -> "更文艺"
                MORE_RESTRAINED -> "更克制"
                SHORTER -> "再短些"
                MORE_DETAILED -> "更具体"
                CHANGE_ANGLE -> "换个角度"
            }

    /** String resource for the refine label. */
    @get:StringRes
    val displayLabelRes: Int
        get() =
            when (this) {
                MORE_CASUAL -> R.string.social_caption_refine_more_casual
                MORE_LITERARY -> R.string.social_caption_refine_more_literary
                MORE_RESTRAINED -> R.string.social_caption_refine_more_restrained
                SHORTER -> R.string.social_caption_refine_shorter
                MORE_DETAILED -> R.string.social_caption_refine_more_detailed
                CHANGE_ANGLE -> R.string.social_caption_refine_change_angle
            }
}
