/*
 * Advertises mock, WeChat and Alipay channels but sends every payment, whatever its channel, to a
 * new MockPaymentProvider instance.
 */
package com.sysatra.app.payment

/** 所有渠道的支付目前都交给 [MockPaymentProvider] 处理。 */
class CompositePaymentProvider : PaymentProvider {
    override val availableChannels = listOf(
        PaymentChannel.Mock,
        PaymentChannel.WeChat,
        PaymentChannel.Alipay
    )

    override suspend fun pay(orderId: String, channel: PaymentChannel): Result<Unit> =
        MockPaymentProvider().pay(orderId, channel)
}
