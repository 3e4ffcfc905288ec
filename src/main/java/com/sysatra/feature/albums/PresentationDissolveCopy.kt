/*
 * Maps each text slot of the dissolve flow, from the select action through the confirmation dialog
 * to the failure message, to a string resource ID.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.R as CommonR

internal object PresentationDissolveCopy {
  fun selectActionRes(): Int = R.string.albums_select

  fun actionRes(): Int = R.string.albums_dissolve_action

  fun confirmTitleRes(): Int = R.string.albums_dissolve_title

  fun confirmMessageRes(): Int = R.string.albums_dissolve_message

  fun confirmRes(): Int = R.string.albums_dissolve_confirm

  fun cancelRes(): Int = CommonR.string.common_cancel

  fun failedRes(): Int = R.string.albums_dissolve_failed
}
