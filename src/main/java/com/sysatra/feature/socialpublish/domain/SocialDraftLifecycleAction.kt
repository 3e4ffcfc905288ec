/*
 * Lists the draft events that SocialDraftLifecyclePolicy checks before clearing the current-draft
 * pointer.
 */
package com.sysatra.feature.socialpublish.domain

enum class SocialDraftLifecycleAction {
    DELETE,
    CLOSE_CURRENT,
    DELIVER_SUCCESS,
}
