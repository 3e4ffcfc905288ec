/*
 * Immutable group of publish-history rows under one month title.
 */
package com.sysatra.feature.socialpublish.domain

data class PublishHistoryMonthSection(
  val id: String,
  val title: String,
  val rows: List<PublishHistoryRowSnapshot>,
)
