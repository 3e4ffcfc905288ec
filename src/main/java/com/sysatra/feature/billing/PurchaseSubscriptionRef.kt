/*
 * Exposes MembershipViewModel.purchaseSelectedSubscription as a bound zero-argument function value
 * that callers invoke to start a purchase.
 */
package com.sysatra.feature.billing

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PurchaseSubscriptionRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MembershipViewModel::class.java, "purchaseSelectedSubscription", "purchaseSelectedSubscription()V", 0),
    Function0<Any?> {
    /**
     * The cast throws if the receiver is not a MembershipViewModel, including null.
     */
    override fun invoke() { (receiver as MembershipViewModel).purchaseSelectedSubscription() }
}
