/*
 * Lists the notices a feedback screen shows: none, offline or failed.
 */
package com.sysatra.feature.profile

enum class ProfileFeedbackNotice {
    None,
    Offline,
    Failed
}
