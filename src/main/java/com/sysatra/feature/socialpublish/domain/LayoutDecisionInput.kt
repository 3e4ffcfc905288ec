/*
 * Pairs an image reference with its layout features and a subject flag that defaults to false.
 */
package com.sysatra.feature.socialpublish.domain

data class LayoutDecisionInput(
    val ref: String,
    val features: ImageLayoutFeatures,
    val hasPrimarySubject: Boolean = false
)
