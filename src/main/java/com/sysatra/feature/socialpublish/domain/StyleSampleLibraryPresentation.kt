/*
 * Candidate screenshots split into included and collapsed lists, plus pending reference strings.
 */
package com.sysatra.feature.socialpublish.domain

data class StyleSampleLibraryPresentation(
    val included: List<MemoirScreenshotCandidate>,
    val collapsed: List<MemoirScreenshotCandidate>,
    val pendingRefs: List<String>,
)
