/*
 * Runs one in-app WeChat payment from start to server confirmation. Each purchase entry point
 * builds an order-creation lambda and hands it to runBillingPay. runBillingPay checks
 * availability, creates the order, records it in the pending store, parses the pay parameters and
 * launches the payment. It then either clears the record on cancel or failure, or polls the server
 * until the order is fulfilled. Progress goes to the caller through onPhase, and the launch
 * tracker is bracketed around the launch so the foreground recovery class can tell whether the
 * hand-off to WeChat happened.
 */
package com.sysatra.feature.billing

import android.util.Log
import com.sysatra.core.model.RechargeOrderResponseDto
import com.sysatra.core.model.RestorePackOrderResponseDto
import com.sysatra.core.model.SubscriptionOrderResponseDto
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "BillingPay"
private const val CHANNEL = "wechat_app"

/**
 * Each order DTO keeps its pay parameters only in string form, which parseWeChatParams later
 * parses as JSON; a null payParams stays null and ends the flow as invalid parameters.
 */
private fun RechargeOrderResponseDto.toCreated() = BillingOrderCreated(
    orderNo = orderNo,
    amountFen = amountFen,
    payParamsRaw = payParams?.toString(),
)

private fun RestorePackOrderResponseDto.toCreated() = BillingOrderCreated(
    orderNo = orderNo,
    amountFen = amountFen,
    payParamsRaw = payParams?.toString(),
)

private fun SubscriptionOrderResponseDto.toCreated() = BillingOrderCreated(
    orderNo = orderNo,
    amountFen = amountFen,
    payParamsRaw = payParams?.toString(),
)

@Singleton
class BillingPayCoordinator
    @Inject
    constructor(
        private val repository: SysaTraRepository,
        private val pendingStore: PendingPaymentStore,
        private val weChatPay: WeChatPayGateway,
        private val payLaunchTracker: BillingPayLaunchTracker,
    ) {
        private val json = Json { ignoreUnknownKeys = true }

        @Throws(BillingPayProcessingException::class)
        suspend fun purchaseSubscription(
            tier: String,
            period: String,
            onPhase: (BillingPayPhase, String?) -> Unit,
        ) {
            runBillingPay(
                kind = "subscription",
                onPhase = onPhase,
                createOrder = { repository.createSubscriptionOrder(tier, period, "wechat_app").toCreated() },
            )
        }

        @Throws(BillingPayProcessingException::class)
        suspend fun purchaseRecharge(
            sku: String,
            onPhase: (BillingPayPhase, String?) -> Unit,
        ) {
            runBillingPay(
                kind = "recharge",
                onPhase = onPhase,
                createOrder = { repository.createRechargeOrder(sku, "wechat_app").toCreated() },
            )
        }

        @Throws(BillingPayProcessingException::class)
        suspend fun purchaseRestorePack(
            sku: String,
            onPhase: (BillingPayPhase, String?) -> Unit,
        ) {
            runBillingPay(
                kind = "restore_pack",
                onPhase = onPhase,
                createOrder = { repository.createRestorePackOrder(sku, "wechat_app").toCreated() },
            )
        }

        // Completes any waiting launchPay with Cancelled; the returned flag is whatever the
        // gateway reports about applying it.
        fun cancelPendingWeChatPay(): Boolean {
            return weChatPay.completePendingPay(WeChatPayResult.Cancelled)
        }

        @Throws(BillingPayProcessingException::class)
        private suspend fun runBillingPay(
            kind: String,
            onPhase: (BillingPayPhase, String?) -> Unit,
            createOrder: suspend () -> BillingOrderCreated,
        ) {
            // Phases run in order Checking, Creating, Paying, then Confirming and Success. Every
            // failure path reports a phase first and then throws, so callers see both the callback
            // and the exception.
            onPhase(BillingPayPhase.Checking, null)
            if (!weChatPay.isAvailable()) {
                log("pay_unavailable", "wechat not installed or not configured")
                onPhase(BillingPayPhase.Failed, "请先安装微信或检查支付配置")
                error("微信不可用")
            }

            onPhase(BillingPayPhase.Creating, null)
            val created = createOrder()
            log("order_created", "kind=$kind order=${created.orderNo} amount=${created.amountFen}")
            // The pending record is written before launching so that BillingPayForegroundRecovery
            // can look up the order if the launch never reports back. It is cleared on cancel, on
            // failure and after fulfilment, but not when awaitFulfilled throws.
            pendingStore.save(created.orderNo, created.amountFen, "wechat_app", kind)

            // If the parameters are invalid, the order already exists and its pending record is
            // left in place.
            val params =
                parseWeChatParams(created.payParamsRaw) ?: run {
                    onPhase(BillingPayPhase.Failed, "支付参数无效")
                    error("invalid pay params")
                }

            onPhase(BillingPayPhase.Paying, null)
            log("launch_wechat", "order=${created.orderNo}")
            // launchSent is set just before the launch, and the finally block resets the tracker
            // even when launchPay throws or the coroutine is cancelled, so stale flags never reach
            // the next payment.
            payLaunchTracker.onLaunchSent()
            val result = try {
                weChatPay.launchPay(params)
            } finally {
                payLaunchTracker.reset()
            }
            when (result) {
                is WeChatPayResult.Cancelled -> {
                    log("pay_cancelled", "order=${created.orderNo}")
                    pendingStore.clear()
                    onPhase(BillingPayPhase.Cancelled, null)
                    error("支付已取消")
                }
                is WeChatPayResult.Failed -> {
                    log("pay_failed", "order=${created.orderNo} msg=${result.message}")
                    pendingStore.clear()
                    onPhase(BillingPayPhase.Failed, result.message)
                    error(result.message)
                }
                // A successful return from WeChat is not treated as proof of payment; success is
                // reported only after the server marks the order fulfilled.
                WeChatPayResult.Success -> {
                    log("pay_return_ok", "order=${created.orderNo}")
                    onPhase(BillingPayPhase.Confirming, "支付可能已成功，正在向服务器确认…")
                    awaitFulfilled(created.orderNo)
                }
            }

            pendingStore.clear()
            log("fulfilled", "order=${created.orderNo}")
            onPhase(BillingPayPhase.Success, null)
        }

        // Polls the order status a fixed number of times, then checks once more before giving up.
        @Throws(BillingPayProcessingException::class)
        private suspend fun awaitFulfilled(orderNo: String) {
            // Up to 12 fetches with 400 ms after each, about 4.8 s in total, then a thirteenth
            // fetch below. Any fetch exception propagates out of runBillingPay.
            repeat(12) { attempt ->
                val order = repository.fetchBillingOrder(orderNo)
                log("poll_order", "order=$orderNo status=${order.status} attempt=$attempt")
                if (order.status == "fulfilled") {
                    return
                }
                delay(400)
            }
            val last = repository.fetchBillingOrder(orderNo)
            if (last.status != "fulfilled") {
                throw BillingPayProcessingException("支付确认中，请稍后在订单记录查看")
            }
        }

        // A blank input, malformed JSON, a non-object root, a non-primitive field or a missing
        // required key all yield null; the missing-key returns leave parseWeChatParams directly
        // from inside the inline runCatching block.
        private fun parseWeChatParams(raw: String?): WeChatAppPayParams? {
            if (raw.isNullOrBlank()) {
                return null
            }
            return runCatching {
                val root = json.parseToJsonElement(raw).jsonObject
                WeChatAppPayParams(
                    appId = root.string("appid") ?: return null,
                    partnerId = root.string("partnerid") ?: return null,
                    prepayId = root.string("prepayid") ?: return null,
                    packageValue = root.string("package") ?: "Sign=WXPay",
                    nonceStr = root.string("noncestr") ?: return null,
                    timeStamp = root.string("timestamp") ?: return null,
                    sign = root.string("sign") ?: return null,
                )
            }.getOrNull()
        }

        // JSON null and blank strings both count as absent, and a nested object or array makes
        // jsonPrimitive throw, which the caller's runCatching turns into null.
        private fun JsonObject.string(key: String): String? =
            this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

        private fun log(event: String, detail: String) {
            Log.i(
                "BillingPay",
                "[payment] component=android_billing event=$event $detail",
            )
        }
    }
