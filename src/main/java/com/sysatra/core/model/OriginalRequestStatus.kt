/*
 * Ten states an original request can be in, from PENDING to REVOKED.
 */
package com.sysatra.core.model

enum class OriginalRequestStatus {
    PENDING,
    UPLOADING,
    AVAILABLE,
    DOWNLOADING,
    REJECTED,
    EXPIRED,
    FULFILLED,
    CANCELLED,
    UNFULFILLABLE,
    REVOKED,
}
