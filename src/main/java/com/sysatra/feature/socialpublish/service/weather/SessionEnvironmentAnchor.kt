/*
 * Holds a required coordinate pair and a representative capture time in milliseconds.
 */
package com.sysatra.feature.socialpublish.service.weather

data class SessionEnvironmentAnchor(
    val latitude: Double,
    val longitude: Double,
    val representativeTakenAtMillis: Long,
)
