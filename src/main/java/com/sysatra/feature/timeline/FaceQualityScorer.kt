package com.sysatra.feature.timeline

import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Shared geometric quality terms so ML-Kit write-time filtering and post-embedding diagnostics
 * cannot drift apart.
 */
object FaceQualityScorer {
    /** Linear in face area ratio, saturating at 1 from [FaceIndexConfig.AREA_QUALITY_REF_RATIO]. */
    fun sizeFactor(areaRatio: Float): Float {
        // Example: a ratio of 0.05 gives 0.2, and any ratio of 0.25 or more gives 1.
        return minOf(1f, areaRatio / FaceIndexConfig.AREA_QUALITY_REF_RATIO)
    }

    /** Linear attenuation on yaw and roll, never a hard yes/no pose gate. */
    fun frontalFactor(yawDegrees: Float, rollDegrees: Float): Float =
        poseAttenuation(yawDegrees, FaceIndexConfig.FRONTAL_YAW_SOFT_DEG) *
            poseAttenuation(rollDegrees, FaceIndexConfig.FRONTAL_ROLL_SOFT_DEG)

    /**
     * The score is the product of the size and pose factors. Area 0.125 gives 0.5, yaw 15 gives
     * 0.5 and roll 0 gives 1, so the score is 0.25.
     */
    fun qualityScore(
        areaRatio: Float,
        yawDegrees: Float,
        rollDegrees: Float,
    ): Float = (sizeFactor(areaRatio) * frontalFactor(yawDegrees, rollDegrees)).coerceIn(0f, 1f)

    private fun poseAttenuation(
        angleDegrees: Float,
        softDegrees: Float,
    ): Float {
        // A non-positive soft angle yields zero instead of dividing by zero.
        if (softDegrees <= 0f) return 0f
        // Example: 15 degrees against 30 gives 0.5, and anything of 30 degrees or more gives 0.
        return (1f - (abs(angleDegrees) / softDegrees)).coerceIn(0f, 1f)
    }
}
