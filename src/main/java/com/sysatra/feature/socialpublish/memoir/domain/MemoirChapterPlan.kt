/*
 * Value holder for one city chapter: key, name, visit years, first and last visit times, and two
 * string lists.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirChapterPlan(
    val cityKey: String,
    val cityName: String,
    val years: List<Int>,
    val firstVisitMillis: Long,
    val lastVisitMillis: Long,
    val candidates: List<String>,
    val refs: List<String>,
)
