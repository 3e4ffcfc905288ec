package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/*
 * Text digest of an image: a compact snapshot of what is in the image, serialized with
 * kotlinx.serialization. The first six fields are required; the rest are optional and
 * default to null.
 */
@Serializable
data class ImageTextDigest(
    val subjectAffinity: String,
    val sceneSummary: String,
    val personCount: Int,
    val dominantTone: String,
    val aspect: String,
    val aestheticScore: Double,
    val location: String? = null,
    val scrubbedOcr: String? = null,
    val timeContext: String? = null,
    val namedPeople: List<String>? = null,
    val selfPresent: Boolean? = null
)
