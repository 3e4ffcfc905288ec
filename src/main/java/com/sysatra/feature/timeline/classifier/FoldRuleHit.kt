/*
 * Immutable record of a matched fold rule: its content kind, scores, fold decision and confidence.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.feature.timeline.PhotoContentKind

data class FoldRuleHit(
    val ruleId: String,
    val contentKind: PhotoContentKind,
    val memoryScore: Double,
    val documentScore: Double,
    val shouldFold: Boolean,
    val confidence: Double,
)
