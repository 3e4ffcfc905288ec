/*
 * Builds a colon-joined string from a version tag, two timestamps, coordinates, pixel size and an
 * adjustments flag, so any field change alters the string. fromMediaObservation turns raw media
 * values into compute's inputs, and compute formats each double through number.
 */
package com.sysatra.core.database

/** Version-tagged fingerprint of the metadata that place recognition depends on. */
object PlaceMetadataFingerprint {
    /**
     * Leads every fingerprint, so changing it makes all earlier stored strings differ from newly
     * computed ones.
     */
    private const val VERSION = "v1"

    fun compute(
        creationEpochSeconds: Double?,
        modificationEpochSeconds: Double?,
        latitude: Double?,
        longitude: Double?,
        pixelWidth: Int,
        pixelHeight: Int,
        hasAdjustments: Boolean = false
    ): String {
        // For example, creation 1.0, other doubles absent, 4000x3000 and no adjustments give
        // v1:4607182418800017408:nil:nil:nil:4000:3000:0.
        return listOf(
            VERSION,
            number(creationEpochSeconds),
            number(modificationEpochSeconds),
            number(latitude),
            number(longitude),
            pixelWidth.toString(),
            pixelHeight.toString(),
            if (hasAdjustments) "1" else "0"
        ).joinToString(":")
    }

    fun fromMediaObservation(
        dateTakenMillis: Long,
        dateAddedEpochSeconds: Long,
        latitude: Double?,
        longitude: Double?,
        width: Int,
        height: Int
    ): String {
        // Milliseconds become fractional seconds (1500 gives 1.5); zero or negative means unknown
        // and gives null.
        val observedCreation = dateTakenMillis.takeIf { it > 0L }?.let { it / 1_000.0 }
        // A positive dateAdded wins, otherwise the creation value is reused, otherwise null.
        val observedModification = when {
            dateAddedEpochSeconds > 0L -> dateAddedEpochSeconds.toDouble()
            observedCreation != null -> observedCreation
            else -> null
        }
        // hasAdjustments keeps its default false, so observation fingerprints end in 0.
        return compute(observedCreation, observedModification, latitude, longitude, width, height)
    }

    // Exact bit pattern of the double as an unsigned decimal, or "nil" when absent.
    internal fun number(value: Double?): String = value?.toRawBits()?.toULong()?.toString() ?: "nil"
}
