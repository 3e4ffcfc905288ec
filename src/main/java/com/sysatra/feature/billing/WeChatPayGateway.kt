/*
 * Abstracts launching WeChat app payment and handing a result to a pending payment.
 */
package com.sysatra.feature.billing

interface WeChatPayGateway {
    fun isAvailable(): Boolean

    fun hasPendingPay(): Boolean

    suspend fun launchPay(params: WeChatAppPayParams): WeChatPayResult

    fun completePendingPay(result: WeChatPayResult): Boolean
}
