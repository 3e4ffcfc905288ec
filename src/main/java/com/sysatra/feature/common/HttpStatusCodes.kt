/*
 * Internal holder of named HTTP status code constants, such as 403 Forbidden.
 */
package com.sysatra.feature.common

internal object HttpStatusCodes {
    const val FORBIDDEN = 403
}
