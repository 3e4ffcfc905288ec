/*
 * Declares three participation roles, in the order OWNER, CONTRIBUTOR, VIEWER, which sets their
 * ordinals.
 */
package com.sysatra.core.model

enum class SharedParticipationRole {
    OWNER,
    CONTRIBUTOR,
    VIEWER
}
