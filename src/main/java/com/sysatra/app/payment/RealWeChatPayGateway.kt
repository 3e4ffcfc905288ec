/*
 * Implements the billing module's WeChat pay gateway by delegating to WeChatApiHolder. It is
 * available only when the config marks WeChat as configured and the WeChat app is installed.
 * Launching a payment, checking for a pending one and completing it all pass straight through.
 */
package com.sysatra.app.payment

import com.sysatra.app.wxapi.WeChatApiHolder
import com.sysatra.core.common.Config
import com.sysatra.feature.billing.WeChatAppPayParams
import com.sysatra.feature.billing.WeChatPayGateway
import com.sysatra.feature.billing.WeChatPayResult

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RealWeChatPayGateway @Inject constructor() : WeChatPayGateway {
    override fun isAvailable(): Boolean =
        Config.wechatConfigured && WeChatApiHolder.isWeChatInstalled()

    override suspend fun launchPay(params: WeChatAppPayParams): WeChatPayResult =
        WeChatApiHolder.launchPay(params)

    override fun hasPendingPay(): Boolean = WeChatApiHolder.hasPendingPay()

    override fun completePendingPay(result: WeChatPayResult): Boolean =
        WeChatApiHolder.completePendingPay(result)
}
