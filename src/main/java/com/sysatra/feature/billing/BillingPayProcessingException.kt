/*
 * Exception type that carries only a message, for payment-processing failures within this module.
 */
package com.sysatra.feature.billing

internal class BillingPayProcessingException(message: String) : Exception(message)
