/*
 * Wraps viewModel.proceedToPayment as a two-argument callback, forwarding the size option and
 * shipping address unchanged, in that order.
 */
package com.sysatra.feature.print

import com.sysatra.core.model.PrintSizeOption

private class PrintSheetOverlaysProceedToPayment(
    private val viewModel: PrintViewModel,
) : (PrintSizeOption, MockShippingAddress) -> Unit {
    override fun invoke(
        size: PrintSizeOption,
        address: MockShippingAddress,
    ) {
        viewModel.proceedToPayment(size, address)
    }
}
