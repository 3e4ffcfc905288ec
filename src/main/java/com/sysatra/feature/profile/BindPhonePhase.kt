/*
 * The bind-phone screen has two phases, entering input or resolving a conflict.
 */
package com.sysatra.feature.profile

enum class BindPhonePhase {
    Input,
    Conflict,
}
