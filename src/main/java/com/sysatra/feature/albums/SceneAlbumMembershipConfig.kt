/*
 * Holds one threshold: a scene group needs at least two members.
 */
package com.sysatra.feature.albums

/** 场景分组的最小成员数。 */
internal object SceneAlbumMembershipConfig {
    const val minSceneGroupSize: Int = 2
}
