/*
 * Sample reply where every field has a default, so absent JSON keys decode as empty strings or
 * zero credits; for example, {"sample_text":"hi"} gives text "hi".
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StylePersonaSampleResponse(
    @SerialName("styled_text") val styledText: String = "",
    @SerialName("sample_text") val sampleText: String = "",
    @SerialName("credits_consumed") val creditsConsumed: Int = 0,
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
) {
    /** styled_text，为空白时回退到 sample_text。 */
    val text: String get() = styledText.ifBlank { sampleText }
}
