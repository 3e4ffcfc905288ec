/*
 * Bundles an image's aspect, tone, subject and aesthetic-score features into one immutable value.
 */
package com.sysatra.feature.socialpublish.domain

data class ImageLayoutFeatures(
  val aspect: AspectClass,
  val aspectRatio: Double,
  val dominantTone: ToneClass,
  val subjectAffinity: SubjectClass,
  val aestheticScore: Double,
)
