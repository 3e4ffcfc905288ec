/*
 * Shows a dimmed, tap-blocking overlay whose centered card reports longform generation progress
 * with a pulsing stage icon, a status line, a progress bar and an optional hint. A ticker in the
 * composable adds to an elapsed time every 200 ms, and the two private helpers turn that time into
 * a stage and, when the caller passes no progress, a simulated fill. Both helpers walk the same
 * stage-duration table in order, so the icon, the default title and the simulated bar advance
 * together. A caller-supplied progress only replaces the bar value; the icon still follows elapsed
 * time.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformNotice
import kotlinx.coroutines.delay
import kotlin.math.exp

/**
 * 用本地耗时阶梯模拟等待进度；传入 progress 时以其为准。
 */
@Composable
fun LongformGenerationProgressOverlay(
    notice: LongformNotice? = null,
    text: String? = null,
    subtitle: String? = null,
    hint: String? = null,
    progress: Float? = null,
    showDefaultHint: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Elapsed time is remembered state, so it survives recomposition but restarts from zero
    // whenever the overlay leaves and re-enters composition.
    val elapsedMs = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the loop starts once per entry into composition and is cancelled with the
    // overlay; it never ends on its own.
    LaunchedEffect(Unit) {
        while (true) {
            delay(200L)
            elapsedMs.longValue += 200L
        }
    }
    // Recomputed on each tick; the stage supplies only the icon and the fallback title.
    val currentStage = currentStage(elapsedMs.longValue)
    // Caller progress is clamped to 0.04..0.98, so the bar never looks empty or full; the 200 ms
    // linear tween matches the tick interval, so the simulated bar glides between ticks instead of
    // jumping.
    val animatedProgress by animateFloatAsState(
        targetValue = progress?.coerceIn(0.04f, 0.98f) ?: simulatedProgress(elapsedMs.longValue),
        animationSpec = tween(
            durationMillis = 200,
            easing = LinearEasing
        ),
        label = "longformGenerationProgress"
    )
    // Loops the icon opacity from 1 to 0.35 and back every 1200 ms for as long as the overlay is
    // shown.
    val iconAlphaTransition = rememberInfiniteTransition(label = "longformGenerationIconPulse")
    val iconAlpha by iconAlphaTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "longformGenerationIconAlpha"
    )
    val interactionSource = remember { MutableInteractionSource() }

    // The clickable with no indication and an empty handler swallows taps, so content under the
    // scrim cannot be touched while generation runs.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { }
            ),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .padding(horizontal = 32.dp)
                .widthIn(max = 300.dp),
            shape = RoundedCornerShape(20.dp),
            color = SysaTraColors.surface
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier
                        .height(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = currentStage.icon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(36.dp)
                            .alpha(iconAlpha),
                        tint = SysaTraColors.primary
                    )
                }

                // The text is chosen in order: subtitle, then text, then the notice's text, then
                // the current stage title; when the chosen string changes, the old and new text
                // cross-fade over 300 ms.
                AnimatedContent(
                    targetState = subtitle
                        ?: text
                        ?: notice?.let { longformNoticeText(it) }
                        ?: stringResource(currentStage.titleRes),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(300)) togetherWith
                            fadeOut(animationSpec = tween(300))
                    },
                    label = "longformGenerationStageText"
                ) { stageText ->
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = stageText,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                        color = SysaTraColors.textPrimary
                    )
                }

                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = SysaTraColors.primary,
                    trackColor = SysaTraColors.primary.copy(alpha = 0.16f),
                    strokeCap = StrokeCap.Round
                )

                // An explicit hint is shown even when showDefaultHint is false; the default string
                // is used only when hint is null.
                if (hint != null || showDefaultHint) {
                    Text(
                        text = hint
                            ?: stringResource(LongformArticleCopy.progressOverlayHintRes()),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        color = SysaTraColors.textSecondary
                    )
                }
            }
        }
    }
}

/**
 * Sums the stage durations in order and returns the stage whose cumulative window contains
 * elapsedMs; this relies on the stage entries being ordered like the duration table. Once every
 * window has passed, it stays on POLISHING.
 */
private fun currentStage(elapsedMs: Long): LongformGenerationStage {
    var accumulated = 0L
    LongformGenerationProgressSpec.STAGE_DURATIONS_MS.forEachIndexed { index, duration ->
        accumulated += duration
        if (elapsedMs < accumulated) {
            return LongformGenerationStage.entries[index]
        }
    }
    return LongformGenerationStage.POLISHING
}

/**
 * Within a stage, interpolates linearly from that stage's breakpoint to the next one; for example,
 * a 10000 ms stage running from 0.2 to 0.4 gives 0.2 + 0.2 × 0.25 = 0.25 at 2500 ms into it.
 */
private fun simulatedProgress(elapsedMs: Long): Float {
    var accumulated = 0L
    LongformGenerationProgressSpec.STAGE_DURATIONS_MS.forEachIndexed { index, duration ->
        val start = accumulated
        accumulated += duration
        // A stage of zero length never passes this check, so the division below never divides by
        // zero.
        if (elapsedMs < accumulated) {
            val startProgress = LongformGenerationProgressSpec.STAGE_PROGRESS_BREAKPOINTS[index]
            // The final stage has no following breakpoint, so it aims at 0.96 instead.
            val endProgress = LongformGenerationProgressSpec.STAGE_PROGRESS_BREAKPOINTS.getOrElse(index + 1) { 0.96f }
            val localProgress = (elapsedMs - start).toFloat() / duration.toFloat()
            return startProgress + (endProgress - startProgress) * localProgress
        }
    }

    // 超出全部阶段后使用渐近曲线，避免在完成前直接卡成“已结束”。
    val start = LongformGenerationProgressSpec.STAGE_PROGRESS_BREAKPOINTS.last()
    val asymptote = 0.96f
    // Time spent past the end of all stages, which drives the curve below.
    val remainingMs = (elapsedMs - accumulated).toFloat()
    val halfProgressMs = 90_000f
    // Starts at 0 and approaches 1 without reaching it; at 90000 ms past the last stage it is 1 −
    // e^−1 ≈ 0.63.
    val asymptoticProgress = 1f - exp(-remainingMs / halfProgressMs)
    // The bar keeps creeping toward 0.96 but never reaches it; at that 90000 ms point it has
    // covered about 63% of the gap from the last breakpoint.
    return start + (asymptote - start) * asymptoticProgress
}
