package com.sysatra.feature.socialpublish.ui

/**
 * Tunable pacing for the generation progress. Stages accrue time at distinct rates so the bar
 * decelerates in the later phases.
 *
 * Tuning notes:
 * - [STAGE_DURATIONS_MS] controls how long each non-final stage takes to fill its slice of the bar.
 *   The final stage ([SocialCaptionGenerationStage.POLISHING]) uses [FINAL_STAGE_TIME_CONSTANT_MS]
 *   as an exponential decay shape.
 * - Each stage's slice of the bar is fixed via [STAGE_PROGRESS_BREAKPOINTS].
 */
internal object SocialCaptionGenerationProgressSpec {
    /** Tick interval for the progress animation. */
    const val TICK_INTERVAL_MS: Long = 200L

    /** Duration to fill each non-final stage's range of the bar (UNDERSTANDING, IDEATING, WRITING). */
    val STAGE_DURATIONS_MS: LongArray = longArrayOf(
        3_000L,
        6_000L,
        16_000L,
    )

    /**
     * Time constant for the exponential-decay tail in POLISHING.
     * Higher tau = bar keeps drifting toward the cap for longer; lower tau = it stays put sooner.
     */
    const val FINAL_STAGE_TIME_CONSTANT_MS: Float = 60_000f

    /** Maximum displayed progress before the overall request finishes. */
    const val PROGRESS_CAP: Float = 0.96f

    /** Progress breakpoints AT which each stage starts. */
    val STAGE_PROGRESS_BREAKPOINTS: FloatArray = floatArrayOf(
        0f,
        0.20f,
        0.42f,
        0.72f,
    )

    /** 0..1 alpha at which the modal scrim is drawn. */
    const val SCRIM_ALPHA: Float = 0.45f

    /** Crossfade duration when the visible stage swaps. */
    const val STAGE_TRANSITION_MS: Int = 300

    /** Alpha pulse on the stage icon. */
    const val ICON_PULSE_PERIOD_MS: Int = 1_200
    /**
     * Lowest point of the icon's alpha pulse, on the same 0..1 scale as SCRIM_ALPHA. Each pulse
     * cycle spans ICON_PULSE_PERIOD_MS (1200ms). Keeping this above zero keeps the icon partly
     * visible at its dimmest. Raising it toward 1 flattens the pulse.
     */
    const val ICON_PULSE_MIN_ALPHA: Float = 0.35f
}
