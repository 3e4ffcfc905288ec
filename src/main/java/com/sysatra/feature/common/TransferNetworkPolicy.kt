/*
 * Process-wide cellular upload flag, volatile so writes are seen across threads.
 */
package com.sysatra.feature.common

object TransferNetworkPolicy {
    @Volatile
    var cellularUploadOverride: Boolean = false
}
