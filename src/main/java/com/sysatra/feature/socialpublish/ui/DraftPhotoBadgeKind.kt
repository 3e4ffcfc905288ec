/*
 * Lists the two badge kinds a draft photo can show: DEMOTE and REMOVE.
 */
package com.sysatra.feature.socialpublish.ui

enum class DraftPhotoBadgeKind {
    DEMOTE,
    REMOVE,
}
