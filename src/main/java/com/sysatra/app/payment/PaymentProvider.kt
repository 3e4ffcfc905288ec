/*
 * Contract for payment backends: the channels they offer, plus a suspending pay call returning a
 * Result.
 */
package com.sysatra.app.payment

interface PaymentProvider {
    val availableChannels: List<PaymentChannel>

    suspend fun pay(orderId: String, channel: PaymentChannel): Result<Unit>
}
