/*
 * Wraps the CLIP text encoder as a (String) -> FloatArray? function value, and a null encode
 * result passes straight through.
 */
package com.sysatra.feature.timeline

import com.sysatra.ml.mobileclip.CNCLIPTextEncoder

/** 文本 CLIP encode 函数引用。 */
class ClipTextEncodeFunction(
    private val encoder: CNCLIPTextEncoder,
) : (String) -> FloatArray? {
    override fun invoke(text: String): FloatArray? = encoder.encode(text)
}
