/*
 * Lists the account deletion wizard's steps; declaration order sets each ordinal.
 */
package com.sysatra.feature.profile

enum class AccountDeletionStep {
    Explain,
    Export,
    Reauth,
    Mode,
    Confirm,
    Done,
}
