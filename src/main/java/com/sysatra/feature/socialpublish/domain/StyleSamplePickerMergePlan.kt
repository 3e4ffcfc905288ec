/*
 * Result of StyleSamplePickerMerge.plan: refs to add, pin and select.
 */
package com.sysatra.feature.socialpublish.domain

data class StyleSamplePickerMergePlan(
    val additions: List<String>,
    val pins: List<String>,
    val selections: List<String>,
)
