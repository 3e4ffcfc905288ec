/*
 * Lists the payment channels a provider can advertise and be asked to pay through.
 */
package com.sysatra.app.payment

enum class PaymentChannel {
    Mock,
    WeChat,
    Alipay
}
