package com.sysatra.feature.timeline

/** One offline search concept shared by scene chips and text predicates. */
data class PhotoContentSearchDimension(
    val id: String,
    val displayName: String,
    val aliases: List<String>,
    val mlKitIdentifiers: List<String>,
    /** When set, the matching ML Kit label must appear within this rank. */
    val prominentMaxRank: Int? = null,
)
