/*
 * Compile-time string constants: three action values, two role values and one status value for
 * requests.
 */
package com.sysatra.core.model

object OriginalRequestApiLiterals {
    const val ACTION_APPROVE: String = "approve"
    const val ACTION_REJECT: String = "reject"
    const val ACTION_PARTIAL: String = "partial"
    const val ROLE_PHOTOGRAPHER: String = "photographer"
    const val ROLE_REQUESTER: String = "requester"
    const val STATUS_UPLOADING: String = "uploading"
}
