/*
 * Holds the error code string that marks an exceeded cloud quota.
 */
package com.sysatra.feature.common

internal object CloudQuotaErrorCodes {
    const val EXCEEDED = "CLOUD_QUOTA_EXCEEDED"
}
