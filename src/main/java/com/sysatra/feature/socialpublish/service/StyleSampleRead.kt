package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.StyleSampleScreenshotPlacement

/** A single OCR read of a style-bank reference image. */
sealed class StyleSampleRead {
    /** OCR recognized the text and it yielded a placement. */
    data class Placed(val placement: StyleSampleScreenshotPlacement) : StyleSampleRead()

    /** No placement could be read (image not resolved, no text, or text not recognized). */
    data object Unavailable : StyleSampleRead()
}
