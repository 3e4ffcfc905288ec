/*
 * Compares how a glyph draft evaluates against an accepted result that holds the committed glyph,
 * using equality.
 */
package com.sysatra.feature.mosaic.ui

import com.sysatra.feature.mosaic.domain.MosaicGlyphText

object MosaicGlyphTextEval {

    /** 草稿被接受且结果等于当前字时返回 false。 */
    fun notAcceptedCurrent(draft: String, current: String): Boolean =
        MosaicGlyphText.evaluate(draft) != MosaicGlyphText.Evaluation.Accepted(current)
}
