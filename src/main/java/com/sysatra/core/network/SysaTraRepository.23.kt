package com.sysatra.core.network

import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.BillingOrderStatusDto
import com.sysatra.core.model.CloudShareAlbumBreakdownResponseDto
import com.sysatra.core.model.CloudStorageDetailDto
import com.sysatra.core.model.CreateBillingOrderBody
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.core.model.RechargeOrderResponseDto
import com.sysatra.core.model.RestorePackOrderResponseDto
import com.sysatra.core.model.SubscriptionOrderResponseDto
import com.sysatra.core.model.SubscriptionUpgradeQuoteDto
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no state beyond api. Every call gets its token through withAuth and sends it wrapped by
 * bearer(token).
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {
    suspend fun fetchEntitlement(): EntitlementResponseDto =
        withAuth { token -> api.getBillingEntitlement(bearer(token)) }

    suspend fun fetchBillingConfig(): BillingConfigResponseDto =
        withAuth { token -> api.getBillingConfig(bearer(token)) }

    suspend fun fetchCreditBalance(): CreditBalanceResponseDto =
        withAuth { token -> api.getBillingCredit(bearer(token)) }

    suspend fun fetchBillingOrder(orderNo: String): BillingOrderStatusDto =
        withAuth { token -> api.getBillingOrder(bearer(token), orderNo) }

    /**
     * Recharge and restore-pack orders build the same body type with platform fixed to "android".
     * Only the endpoint called differs.
     */
    suspend fun createRechargeOrder(sku: String, channel: String): RechargeOrderResponseDto =
        withAuth { token ->
            api.createRechargeOrder(
                bearer(token),
                CreateBillingOrderBody(sku = sku, channel = channel, platform = "android"),
            )
        }

    suspend fun createRestorePackOrder(sku: String, channel: String): RestorePackOrderResponseDto =
        withAuth { token ->
            api.createRestorePackOrder(
                bearer(token),
                CreateBillingOrderBody(sku = sku, channel = channel, platform = "android"),
            )
        }

    /**
     * Subscription orders are identified by tier and period, not by a SKU. No sku is passed to the
     * body here, unlike the recharge and restore-pack orders.
     */
    suspend fun createSubscriptionOrder(
        tier: String,
        period: String,
        channel: String,
    ): SubscriptionOrderResponseDto = withAuth { token ->
        api.createSubscriptionOrder(
            bearer(token),
            CreateBillingOrderBody(channel = channel, tier = tier, period = period, platform = "android"),
        )
    }

    /**
     * Takes the same tier and period pair that createSubscriptionOrder sends.
     */
    suspend fun fetchSubscriptionUpgradeQuote(tier: String, period: String): SubscriptionUpgradeQuoteDto =
        withAuth { token -> api.getSubscriptionUpgradeQuote(bearer(token), tier, period) }

    suspend fun fetchCloudStorageDetail(): CloudStorageDetailDto =
        withAuth { token -> api.getCloudStorageDetail(bearer(token)) }

    suspend fun fetchCloudShareAlbumBreakdown(): CloudShareAlbumBreakdownResponseDto =
        withAuth { token -> api.getCloudShareAlbumBreakdown(bearer(token)) }
}
