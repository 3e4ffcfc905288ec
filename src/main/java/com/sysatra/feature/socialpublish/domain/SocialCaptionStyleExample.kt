/*
 * Stores a preferred style example, keeping its archetype as the raw wire string.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/** 用户偏好的风格参考示范。 */
@Serializable
data class SocialCaptionStyleExample(
    val text: String,
    val archetypeRaw: String = SocialCaptionArchetype.NATURAL_POST.wireValue,
) {
    /**
     * Parsed through fromWire on each read, so only archetypeRaw is serialized.
     */
    val archetype: SocialCaptionArchetype
        get() = SocialCaptionArchetype.fromWire(archetypeRaw)
}
