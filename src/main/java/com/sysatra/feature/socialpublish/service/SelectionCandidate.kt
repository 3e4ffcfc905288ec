/*
 * Immutable value holding one candidate's reference, optional group, aesthetic score, quality
 * flags, subject class and age in days.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.SubjectClass

data class SelectionCandidate(
    val ref: String,
    val groupId: String?,
    val aestheticScore: Double,
    val hasPrimarySubject: Boolean,
    val isLowQuality: Boolean,
    val subjectAffinity: SubjectClass,
    val freshnessDays: Int,
)
