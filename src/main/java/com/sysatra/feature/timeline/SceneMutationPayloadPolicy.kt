/*
 * Holds the minimum burst member count, two, as a named constant.
 */
package com.sysatra.feature.timeline

internal object SceneMutationPayloadPolicy {
    const val minBurstMemberCount: Int = 2
}
