/*
 * Lists the stages a WeChat login can be in, from Idle to Done.
 */
package com.sysatra.feature.auth

enum class WeChatLoginStep {
    Idle,
    Authorizing,
    Exchanging,
    Failed,
    NeedsPhone,
    Conflict,
    Completing,
    Done,
}
