package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Whether a memoir can be generated from the hub.
 */
enum class MemoirHubGenerationEntryAccess {
    Locked,
    Unlocked,
    ;

    val isUnlocked: Boolean
        get() = this == Unlocked

    companion object {
        /**
         * Sketch text alone decides access; no other state is checked.
         */
        fun resolve(hasSketchText: Boolean): MemoirHubGenerationEntryAccess =
            if (hasSketchText) Unlocked else Locked
    }
}
