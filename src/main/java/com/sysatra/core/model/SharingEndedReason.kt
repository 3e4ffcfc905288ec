/*
 * Reasons album sharing ended, each given its own message by SharingAccessError.
 */
package com.sysatra.core.model

enum class SharingEndedReason {
    PRIVATE,
    FAMILY,
    NOT_FRIENDS_SCOPE,
}
