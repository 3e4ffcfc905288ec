/*
 * Holds one debt entry: a string-resource label, an amount and its unit.
 */
package com.sysatra.feature.billing

import androidx.annotation.StringRes

data class BillingDebtLine(
    @StringRes val labelRes: Int,
    val amount: Int,
    val unit: BillingDebtUnit,
)
