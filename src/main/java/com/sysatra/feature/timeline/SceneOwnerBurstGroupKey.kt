/*
 * Builds a payload owner key by prefixing a group id, e.g. "g1" becomes "burst:g1".
 */
package com.sysatra.feature.timeline

internal object SceneOwnerBurstGroupKey {
    const val prefix = "burst:"

    fun encode(groupId: String): String = prefix + groupId
}
