/*
 * Actions rowAction can choose for one upload row.
 */
package com.sysatra.feature.profile

enum class OriginalUploadsPrivacyRowAction {
    PerPhotoRevoke,
    RevokeAll,
    BlockedReason,
    None,
}
