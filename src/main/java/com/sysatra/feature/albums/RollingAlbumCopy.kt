/*
 * Each function returns a string resource id for rolling album prompts or add-to-home messages,
 * and callers resolve the text themselves.
 */
package com.sysatra.feature.albums

/** 滚动相册相关提示文案（string 资源）。 */
object RollingAlbumCopy {
    fun undeletableToastRes(): Int = R.string.albums_rolling_undeletable

    fun visibilityLockedHintRes(): Int = R.string.albums_rolling_visibility_hint

    fun titleLockedHintRes(): Int = R.string.albums_rolling_title_locked

    fun settingsInfoRes(): Int = R.string.albums_rolling_settings_info

    fun addToHomeRes(): Int = R.string.albums_add_to_home

    fun addToHomeRequestedRes(): Int = R.string.albums_add_to_home_requested

    fun addToHomeUnsupportedRes(): Int = R.string.albums_add_to_home_unsupported
}
