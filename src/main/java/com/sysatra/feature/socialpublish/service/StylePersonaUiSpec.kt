/*
 * Holds the emoji input limit used when building personas.
 */
package com.sysatra.feature.socialpublish.service

object StylePersonaUiSpec {
    /** 人格表情最多输入字符数。 */
    const val MAX_EMOJI_CHARS: Int = 2
}
