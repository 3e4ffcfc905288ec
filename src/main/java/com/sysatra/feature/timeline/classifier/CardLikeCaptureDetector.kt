/*
 * Labels a photo as a payment card or identity document from precomputed vision signals, or
 * returns null. Card-shaped frames are checked first; only if they decide nothing does a mid-range
 * document mask with a long digit run count as a card.
 */
package com.sysatra.feature.timeline.classifier

import android.graphics.RectF
import com.sysatra.feature.timeline.PhotoContentKind

object CardLikeCaptureDetector {
    fun detect(vision: PhotoContentVisionSignals): PhotoContentKind? {
        val docMask = vision.documentMaskMax
        val boxes = vision.rectangleFrames
        val cardSized = boxes.filter { isCardAspect(it, vision.imageAspect) }
        // Two or more card-shaped frames count as a card without looking at the digits.
        if (cardSized.size >= 2) return PhotoContentKind.PaymentCard
        if (cardSized.size == 1) {
            val area = cardSized.first().width() * cardSized.first().height()
            if (area in 0.06f..0.55f) {
                return if (vision.hasLongDigitRun) PhotoContentKind.PaymentCard
                else PhotoContentKind.IdentityDoc
            }
        }
        if (docMask in 0.08..<0.55) {
            if (vision.hasLongDigitRun) return PhotoContentKind.PaymentCard
        }
        return null
    }

    private fun isCardAspect(box: RectF, imageAspect: Double): Boolean {
        // Frames are fractions of each side, so the width is scaled back by the picture's shape.
        val w = box.width() * imageAspect
        val h = box.height().toDouble()
        if (w <= 0 || h <= 0) return false
        // Example: a 0.5 by 0.4 frame with image aspect 1.5 becomes 0.75 by 0.4, ratio 1.875,
        // which is rejected.
        val ratio = if (w >= h) w / h else h / w
        // ID-1 ~1.585, card ~1.586
        return ratio in 1.45..1.75
    }
}
