package com.sysatra.feature.wishlist.domain

/**
 * 带 GPS 坐标的单个资源（照片或视频）。
 *
 * [cityKey] / [cityName] 标识本资源所属的城市桶，可为空。
 */
data class WishlistFootprintGpsAsset(
  val id: String,
  /** 拍摄或记录时间（epoch 毫秒）。 */
  val takenAtMillis: Long,
  /** 纬度。 */
  val latitude: Double,
  /** 经度。 */
  val longitude: Double,
  /** true 表示本条来自视频；false 表示图片。 */
  val isVideo: Boolean,
  /** 视频时长（秒）。 */
  val durationSeconds: Double,
  /** 城市桶键；可为空。 */
  val cityKey: String?,
  /** 城市名；可为空。 */
  val cityName: String?,
)
