/*
 * Offers only the mock channel and reports every payment as successful without doing any work.
 */
package com.sysatra.app.payment

class MockPaymentProvider : PaymentProvider {
    override val availableChannels = listOf(PaymentChannel.Mock)

    override suspend fun pay(orderId: String, channel: PaymentChannel): Result<Unit> =
        Result.success(Unit)
}
