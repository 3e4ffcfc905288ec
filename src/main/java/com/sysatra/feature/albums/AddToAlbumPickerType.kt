/*
 * Groups fixed text sizes in sp and a single search field height in dp as constants.
 */
package com.sysatra.feature.albums

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object AddToAlbumPickerType {
  val sheetTitle = 16.sp
  val toolbar = 15.sp
  val albumTitle = 15.sp
  val section = 12.sp
  val meta = 12.sp
  val badge = 10.sp
  val search = 14.sp
  val remove = 13.sp
  val searchHeight = 36.dp
}
