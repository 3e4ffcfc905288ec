/*
 * Holds string constants naming the merge, detach and set-cover mutation kinds.
 */
package com.sysatra.core.model

object SceneMutationKind {
    const val MERGE = "merge"
    const val DETACH = "detach"
    const val SET_COVER = "set_cover"
}
