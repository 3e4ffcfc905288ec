/*
 * Bundles a generation id and its album description candidates with optional tone, length,
 * persona, hint, facts and rules, plus a creation time, as one serializable record.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDescriptionCandidateDto
import com.sysatra.core.model.AlbumDescriptionFactsDto
import com.sysatra.core.model.AlbumDescriptionRulesDto
import kotlinx.serialization.Serializable

/**
 * If decoded input lacks createdAtMillis, its default runs at decode time, so the record then
 * carries the decode time instead of its original creation time.
 */
@Serializable
data class AlbumDescriptionBatch(
    val generationId: String,
    val candidates: List<AlbumDescriptionCandidateDto>,
    val toneRaw: String?,
    val lengthRaw: String?,
    val personaId: String?,
    val personaLabel: String?,
    val hint: String?,
    val facts: AlbumDescriptionFactsDto?,
    val rules: AlbumDescriptionRulesDto?,
    val createdAtMillis: Long = System.currentTimeMillis()
)
