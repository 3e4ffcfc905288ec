/*
 * Combines up to three optional style profiles into one EffectiveStyle. resolve passes them to two
 * helpers in persona, platform, unified order. resolveScalar picks a single tone string by
 * priority and sample count. mergeLists decodes each profile's JSON list and joins the results.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SocialStyleProfileEntity
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Merges unified / platform / persona style profiles into one effective style.
 */
object StyleProfileResolver {

    data class EffectiveStyle(
        val toneOnly: String,
        val dislikedPhrasing: List<String>,
        val droppedHashtags: List<String>,
    )

    data class ProfilesBundle(
        val unified: SocialStyleProfileEntity?,
        val platform: SocialStyleProfileEntity?,
        val persona: SocialStyleProfileEntity?,
    )

    fun resolve(
        platform: SocialPlatform,
        personaId: String?,
        profiles: ProfilesBundle,
    ): EffectiveStyle {
        val tone = resolveScalar(profiles.persona, profiles.platform, profiles.unified) { it.toneDescriptor }
        val disliked = mergeLists(profiles.persona, profiles.platform, profiles.unified) { it.dislikedPhrasingJson }
        val droppedTags = mergeLists(profiles.persona, profiles.platform, profiles.unified) { it.droppedHashtagsJson }
        return EffectiveStyle(
            toneOnly = tone,
            dislikedPhrasing = disliked,
            droppedHashtags = droppedTags,
        )
    }

    // Persona and platform profiles only win once they have at least 5 samples.
    private fun resolveScalar(
        persona: SocialStyleProfileEntity?,
        platform: SocialStyleProfileEntity?,
        unified: SocialStyleProfileEntity?,
        pick: (SocialStyleProfileEntity) -> String,
    ): String {
        // If neither persona nor platform qualifies, unified is used, then platform or persona
        // even with fewer samples. If all are null, the result is "". Example: persona with 3
        // samples and platform with 7 gives the platform tone.
        persona?.takeIf { it.sampleCount >= 5 }?.let { return pick(it).trim() }
        platform?.takeIf { it.sampleCount >= 5 }?.let { return pick(it).trim() }
        return (unified ?: platform ?: persona)?.let(pick)?.trim().orEmpty()
    }

    private fun mergeLists(
        persona: SocialStyleProfileEntity?,
        platform: SocialStyleProfileEntity?,
        unified: SocialStyleProfileEntity?,
        pick: (SocialStyleProfileEntity) -> String,
    ): List<String> {
        val json = Json { ignoreUnknownKeys = true }

        // Malformed JSON gives an empty list for that profile instead of failing the merge.
        fun decode(json: Json, raw: String): List<String> =
            runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
                .getOrElse { emptyList() }

        val out = ArrayList<String>()
        listOf(persona, platform, unified)
            .filterNotNull()
            .forEach { entity ->
                out += decode(json, pick(entity))
            }
        // Keeps the first occurrence in persona, platform, unified order and removes only exact
        // duplicates: ["a","b"] plus ["b","c"] gives ["a","b","c"].
        return out.distinct()
    }
}
