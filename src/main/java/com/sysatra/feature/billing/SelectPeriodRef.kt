/*
 * Binds MembershipViewModel.selectPeriod as a one-argument function value that passes the period
 * string unchanged to the stored receiver.
 */
package com.sysatra.feature.billing

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String parameter in the signature.
 */
internal class SelectPeriodRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MembershipViewModel::class.java, "selectPeriod", "selectPeriod(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(period: String) { (receiver as MembershipViewModel).selectPeriod(period) }
}
