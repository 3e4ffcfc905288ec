/*
 * Binds MembershipViewModel.selectTier as a one-argument function value; invoke passes the tier
 * string through to the stored receiver.
 */
package com.sysatra.feature.billing

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectTierRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MembershipViewModel::class.java, "selectTier", "selectTier(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(tier: String) { (receiver as MembershipViewModel).selectTier(tier) }
}
