/*
 * Computes print order prices in integer cents. The subtotal is a flat amount per photo, and
 * shipping is free once the subtotal reaches the threshold. A fixed first-order discount is
 * optional, and the total is floored at zero. The size argument is passed through but does not
 * change any amount.
 */
package com.sysatra.core.model

object PrintPricing {
    const val PER_PHOTO_CENTS = 300
    const val SHIPPING_FEE_CENTS = 1200
    const val FREE_SHIPPING_THRESHOLD_CENTS = 9900
    const val FIRST_ORDER_DISCOUNT_CENTS = 1000

    fun subtotalCents(photoCount: Int, @Suppress("UNUSED_PARAMETER") size: PrintSizeOption = PrintSizeOption.SixInch): Int {
        // Negative counts are treated as zero. For example, 33 photos give 9900, which reaches
        // free shipping, and 32 give 9600.
        return maxOf(photoCount, 0) * PER_PHOTO_CENTS
    }

    fun shippingCents(photoCount: Int, size: PrintSizeOption = PrintSizeOption.SixInch): Int {
        val subtotal = subtotalCents(photoCount, size)
        // An empty order pays no shipping.
        if (subtotal <= 0) return 0
        return if (subtotal >= FREE_SHIPPING_THRESHOLD_CENTS) 0 else SHIPPING_FEE_CENTS
    }

    fun discountCents(
        applyFirstOrderDiscount: Boolean,
        photoCount: Int = 1,
        size: PrintSizeOption = PrintSizeOption.SixInch,
    ): Int {
        // The discount needs at least one photo.
        return if (applyFirstOrderDiscount && subtotalCents(photoCount, size) > 0) {
            FIRST_ORDER_DISCOUNT_CENTS
        } else {
            0
        }
    }

    fun totalCents(
        photoCount: Int,
        size: PrintSizeOption = PrintSizeOption.SixInch,
        applyFirstOrderDiscount: Boolean = false,
    ): Int {
        val subtotal = subtotalCents(photoCount, size)
        val shipping = shippingCents(photoCount, size)
        val discount = discountCents(applyFirstOrderDiscount, photoCount, size)
        // For example, one photo with the discount gives 300 + 1200 - 1000 = 500.
        return maxOf(subtotal + shipping - discount, 0)
    }

    /**
     * Integer division drops the remainder, so 1550 is shown as "¥15".
     */
    fun format(cents: Int): String = "¥${cents / 100}"
}
