/*
 * Turns session refs that have a non-blank assigned name into prompt lines, passing each ref's
 * 1-based position in refs rather than its rank among the kept refs.
 */
package com.sysatra.feature.socialpublish.domain

object ProductSessionAssignment {
    fun promptLines(
        refs: List<String>,
        assignments: Map<String, String>,
    ): List<String> = refs.mapIndexedNotNull { index, sessionRef ->
        val name = assignments[sessionRef]?.takeIf(String::isNotBlank) ?: return@mapIndexedNotNull null
        ProductRecognitionCopy.sessionPromptLine(index + 1, name)
    }
}
