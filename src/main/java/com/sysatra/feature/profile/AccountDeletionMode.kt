/*
 * Lists two deletion modes, each holding a lowercase string form as apiValue.
 */
package com.sysatra.feature.profile

enum class AccountDeletionMode(val apiValue: String) {
    Grace("grace"),
    Immediate("immediate"),
}
