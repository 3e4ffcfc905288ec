/*
 * Holds one city entry of the narrative summary, copied field by field from a year-scoped chapter.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirNarrativeUnit(
    val cityKey: String,
    val cityName: String,
    val visitCount: Int,
    val years: List<Int>,
    val totalPhotoCount: Int,
    val firstVisitMillis: Long,
    val lastVisitMillis: Long,
)
