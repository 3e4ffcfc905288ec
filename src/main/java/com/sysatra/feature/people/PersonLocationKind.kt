package com.sysatra.feature.people

/** One place, or several (first place + count). */
sealed class PersonLocationKind {
    data class Single(val place: String) : PersonLocationKind()
    /**
     * As built by PersonLocationSummary, count includes firstPlace and is at least 2.
     */
    data class Multiple(val firstPlace: String, val count: Int) : PersonLocationKind()
}
