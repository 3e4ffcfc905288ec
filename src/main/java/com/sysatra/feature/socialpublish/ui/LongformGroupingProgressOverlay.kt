/*
 * Shows a full-screen overlay that blocks input while longform photos are grouped, with a progress
 * display driven only by elapsed time. A coroutine adds 200 ms to a counter on each tick.
 * groupingStage turns that counter into a stage, whose icon, title and hint are shown.
 * groupingProgress turns it into a bar fraction, which a 200 ms linear tween smooths between
 * ticks. Both helpers walk the same cumulative durations from LongformGroupingProgressSpec, so
 * stage and bar change together. Once every duration has passed, the stage is ORGANIZING and the
 * bar creeps toward 96% without reaching it.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import kotlinx.coroutines.delay
import kotlin.math.exp

/**
 * 圖片分組進度覆蓋層。
 *
 * 隨 [LongformGroupingProgressSpec] 定義的曲線逐步前進，各階段對應不同的進度條與文案。
 *
 * @param photoCount  照片總數（用於學分顯示）
 * @param groupCount  預估分組數（用於學分顯示）
 * @param modifier    外層修飾符，由呼叫端決定尺寸與位置
 */
@Composable
fun LongformGroupingProgressOverlay(
    photoCount: Int,
    groupCount: Int,
    modifier: Modifier = Modifier,
) {
    // Remembered, so the count survives recomposition but starts again at zero whenever the
    // overlay re-enters composition.
    val elapsedMs = remember { mutableLongStateOf(0L) }

    // Keyed on Unit, the loop starts once and is cancelled when the overlay leaves composition;
    // elapsed time is a sum of fixed 200 ms ticks, not a clock reading, so it lags wall time when
    // a delay resumes late.
    LaunchedEffect(Unit) {
        while (true) {
            delay(200L)
            elapsedMs.longValue += 200L
        }
    }

    // Each tick changes elapsedMs, which recomposes this scope and recomputes both stage and
    // target progress.
    val stage = groupingStage(elapsedMs.longValue)
    // The tween lasts as long as one tick, so the bar reaches each target as the next one arrives
    // and moves smoothly instead of stepping.
    val progress by animateFloatAsState(
        targetValue = groupingProgress(elapsedMs.longValue),
        animationSpec = tween(durationMillis = 200, easing = LinearEasing),
        label = "longformGroupingProgress",
    )

    // The pulse runs independently of the stage: alpha falls from 1 to 0.35 over 1200 ms, then
    // reverses, forever.
    val infiniteTransition = rememberInfiniteTransition(label = "longformGroupingIconPulse")
    val iconAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "longformGroupingIconAlpha",
    )

    // 攔截觸控事件，避免使用者在分組進行中點到底層按鈕
    val interactionSource = remember { MutableInteractionSource() }

    // The click handler is on the full-size scrim, so taps anywhere, including on the card, are
    // consumed; a null indication keeps them from showing a ripple.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) { /* consume click — block input, do nothing */ },
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 300 dp wide and keeps 32 dp clear on each side on narrow screens.
        Surface(
            modifier = Modifier
                .padding(horizontal = 32.dp)
                .widthIn(max = 300.dp),
            shape = RoundedCornerShape(20.dp),
            color = SysaTraColors.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A fixed 40 dp slot around the 36 dp icon keeps the layout from shifting when the
                // stage icon swaps.
                Box(
                    modifier = Modifier.height(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = stage.icon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(36.dp)
                            .alpha(iconAlpha),
                        tint = SysaTraColors.primary,
                    )
                }

                // The resolved text is the target state, so the 300 ms crossfade runs only when
                // the title string changes, not on every tick.
                AnimatedContent(
                    targetState = stringResource(stage.titleRes),
                    transitionSpec = {
                        (fadeIn(animationSpec = tween(300)) togetherWith
                                fadeOut(animationSpec = tween(300)))
                    },
                    label = "longformGroupingStageTitle",
                ) { title ->
                    Text(
                        text = title,
                        color = SysaTraColors.textPrimary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }

                // Passing a lambda lets the indicator read the animated value when it draws.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = SysaTraColors.primary,
                )

                // The hint uses the same 300 ms crossfade, which is triggered only by a change in
                // the hint string.
                AnimatedContent(
                    targetState = stringResource(stage.hintRes),
                    transitionSpec = {
                        (fadeIn(animationSpec = tween(300)) togetherWith
                                fadeOut(animationSpec = tween(300)))
                    },
                    label = "longformGroupingStageHint",
                ) { hint ->
                    Text(
                        text = hint,
                        color = SysaTraColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // 學分消耗說明
                Text(
                    text = LongformArticleCopy.groupingCreditInfo(LocalContext.current.resources, photoCount, groupCount),
                    color = SysaTraColors.textTertiary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                )
            }
        }
    }
}

/** 依經過時間決定目前階段；超過所有階段時長則停在 ORGANIZING。 */
private fun groupingStage(elapsedMs: Long): LongformGroupingStage {
    var cumMs = 0L
    // Durations are summed in order, and the first stage whose cumulative end lies past elapsedMs
    // wins; with durations of, say, 3000 and 5000 ms, 2500 ms gives stage 0, 6000 ms gives stage
    // 1, and 9000 ms falls through to ORGANIZING.
    for ((i, dur) in LongformGroupingProgressSpec.STAGE_DURATIONS_MS.withIndex()) {
        cumMs += dur
        // The comparison is strict, so an elapsed time exactly on a boundary belongs to the next
        // stage.
        if (elapsedMs < cumMs) return LongformGroupingStage.entries[i]
    }
    return LongformGroupingStage.ORGANIZING
}

/** 各階段內於斷點間線性插值；計時結束後以指數緩速趨近 96%。 */
private fun groupingProgress(elapsedMs: Long): Float {
    // breakpoints[i] is the progress at the start of stage i, and the stage ends at the next
    // breakpoint.
    val breakpoints = LongformGroupingProgressSpec.STAGE_PROGRESS_BREAKPOINTS
    val durations = LongformGroupingProgressSpec.STAGE_DURATIONS_MS

    var cumMs = 0L
    for (i in durations.indices) {
        val dur = durations[i]
        val stageEnd = cumMs + dur
        // A zero-length stage never satisfies this test, because any earlier time was already
        // caught, so the division below never divides by zero.
        if (elapsedMs < stageEnd) {
            val from = breakpoints[i]
            // The final stage has no next breakpoint, so it runs up to the same 0.96 cap used for
            // overtime.
            val to = if (i + 1 < breakpoints.size) breakpoints[i + 1] else 0.96f
            val t = (elapsedMs - cumMs).toFloat() / dur.toFloat()
            // With from 0.2, to 0.5 and 40% of the stage gone, the result is 0.2 + 0.3 × 0.4 =
            // 0.32.
            return from + (to - from) * t
        }
        cumMs = stageEnd
    }
    val lastBp = breakpoints.last()
    val overtimeMs = (elapsedMs - cumMs).toFloat()
    // The 60 s time constant covers about 63% of the remaining gap after one minute of overtime
    // and about 95% after three minutes, but never all of it.
    val overtimeProgress = 1f - exp(-overtimeMs / 60_000f)
    // With a last breakpoint of 0.9, one minute of overtime gives 0.9 + 0.06 × 0.632 ≈ 0.938,
    // still below 0.96.
    return (lastBp + (0.96f - lastBp) * overtimeProgress)
}
