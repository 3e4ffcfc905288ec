/*
 * Pairs each in-app language choice with the string resource ID of its displayed title.
 */
package com.sysatra.feature.profile

import androidx.annotation.StringRes

/**
 * 应用内语言选项。
 *
 * - [System]：跟随系统语言。
 * - [ZhHans]：简体中文。
 * - [En]：English。
 */
enum class AppLanguageOption(@StringRes val titleRes: Int) {
    System(R.string.profile_language_system),
    ZhHans(R.string.profile_language_zh_hans),
    En(R.string.profile_language_en),
}
