/*
 * Picks the Paid sketch mode when a local version exists, otherwise Free.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object CharacterSketchBillingDecider {
    fun mode(hasLocalVersion: Boolean): CharacterSketchMode =
        if (hasLocalVersion) CharacterSketchMode.Paid else CharacterSketchMode.Free
}
