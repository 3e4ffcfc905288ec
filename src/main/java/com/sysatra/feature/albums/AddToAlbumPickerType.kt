package com.sysatra.feature.albums

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object AddToAlbumPickerType {
  val SheetTitle = 16.sp
  val Toolbar = 15.sp
  val AlbumTitle = 15.sp
  val Section = 12.sp
  val Meta = 12.sp
  val Badge = 10.sp
  val Search = 14.sp
  val Remove = 13.sp
  /**
   * In dp, so the search field height ignores the font scale.
   */
  val SearchHeight = 36.dp
}
