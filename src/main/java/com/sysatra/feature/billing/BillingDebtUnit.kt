/*
 * Lists the units that a BillingDebtLine amount can be counted in.
 */
package com.sysatra.feature.billing

enum class BillingDebtUnit {
    Points,
    Photos,
}
