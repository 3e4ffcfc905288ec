/*
 * Holds the three album invite binding mode strings as compile-time constants.
 */
package com.sysatra.core.model

object AlbumInviteBindingMode {
  const val NONE = "none"
  const val FIRST_OPENER = "first_opener"
  const val AUTO_GROUP = "auto_group"
}
