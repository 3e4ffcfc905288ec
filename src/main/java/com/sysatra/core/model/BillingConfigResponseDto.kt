/*
 * Holds the billing configuration decoded from JSON by kotlinx.serialization: caption credit
 * costs, tier quotas, recharge, restore-pack and subscription SKU maps, referral bonuses, credit
 * validity days and Apple product mappings.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object with missing keys still decodes: an empty object
 * gives costs 1 and 2, validity 365 and 90 days, zero bonuses and empty maps. SerialName maps the
 * snake_case keys; tiers matches as is.
 */
@Serializable
data class BillingConfigResponseDto(
    @SerialName("caption_credit_per_generation") val captionCreditPerGeneration: Int = 1,
    @SerialName("caption_credit_per_advanced_generation") val captionCreditPerAdvancedGeneration: Int = 2,
    val tiers: Map<String, TierQuotaConfigDto> = emptyMap(),
    @SerialName("recharge_skus") val rechargeSkus: Map<String, RechargeSkuConfigDto> = emptyMap(),
    @SerialName("restore_pack_skus") val restorePackSkus: Map<String, RestorePackSkuConfigDto> = emptyMap(),
    @SerialName("subscription_skus") val subscriptionSkus: Map<String, SubscriptionSkuConfigDto> = emptyMap(),
    @SerialName("invitee_signup_bonus") val inviteeSignupBonus: Int = 0,
    @SerialName("inviter_per_activate_bonus") val inviterPerActivateBonus: Int = 0,
    @SerialName("paid_credit_valid_days") val paidCreditValidDays: Int = 365,
    @SerialName("bonus_credit_valid_days") val bonusCreditValidDays: Int = 90,
    @SerialName("apple_subscription_products") val appleSubscriptionProducts: Map<String, List<String>> = emptyMap(),
    @SerialName("apple_recharge_products") val appleRechargeProducts: Map<String, String> = emptyMap(),
    @SerialName("apple_restore_pack_products") val appleRestorePackProducts: Map<String, String> = emptyMap(),
)
