/*
 * Upload status names kept as compile-time strings, not enum values.
 */
package com.sysatra.core.model

object OriginalUploadStatus {
    const val AVAILABLE = "available"
    const val UNFULFILLABLE = "unfulfillable"
}
