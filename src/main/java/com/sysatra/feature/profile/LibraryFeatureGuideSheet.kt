/*
 * Shows a bottom sheet that explains one of the two library analysis goals, People or Photos, with
 * a looping animated demo. In Prepare mode it also offers a button that starts preparation for
 * that goal. LibraryFeatureGuideSheet picks the goal to show from the mode: Prepare fixes it to
 * the goal the mode carries, while Replay keeps a local preview goal that the user switches with
 * two chips. That goal feeds guideTitle, FeatureGuideDemo and the purpose text. FeatureGuideDemo
 * runs a timed phase loop whose animated progress values straighten, fade and reveal DemoTile
 * boxes.
 */
package com.sysatra.feature.profile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.R
import kotlinx.coroutines.delay

/**
 * Both the sheet's own dismiss request and the Not now button call onDismiss. onPrepare is called
 * only from the Prepare button, and it receives the goal currently shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryFeatureGuideSheet(
    mode: LibraryFeatureGuideMode,
    onDismiss: () -> Unit,
    onPrepare: (LibraryAnalysisGoal) -> Unit,
) {
        // Skipping the partially expanded state opens the sheet at full height, with no
        // half-height stop in between.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Only read in Replay mode. It starts at People when the sheet enters composition. Because
        // it uses remember and not rememberSaveable, it is not kept across a configuration change.
        var previewGoal by remember { mutableStateOf(LibraryAnalysisGoal.People) }
        // For example, Prepare carrying Photos always shows Photos, whatever previewGoal holds.
        // Replay shows whichever chip was last tapped, or People before any tap.
        val displayGoal = when (mode) {
                is LibraryFeatureGuideMode.Prepare -> mode.goal
                LibraryFeatureGuideMode.Replay -> previewGoal
        }

        // Swiping the sheet down or tapping outside it reaches the same onDismiss callback as the
        // Not now button.
        ModalBottomSheet(
                onDismissRequest = onDismiss,
                sheetState = sheetState,
                containerColor = SysaTraColors.background,
        ) {
                // Vertical scrolling lets the title, demo, text and button stay reachable when the
                // fully expanded sheet is shorter than its content.
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .verticalScroll(rememberScrollState())
                                        .padding(horizontal = 24.dp)
                                        .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                        // Weight 1 gives the title all the width the Not now button leaves, so the
                        // button stays at the trailing edge even when the title is long.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                        text = guideTitle(mode, displayGoal),
                                        modifier = Modifier.weight(1f),
                                        style =
                                                MaterialTheme.typography.titleLarge.copy(
                                                        fontWeight = FontWeight.SemiBold
                                                ),
                                        color = SysaTraColors.textPrimary,
                                )
                                TextButton(onClick = onDismiss) {
                                        Text(stringResource(R.string.library_feature_guide_not_now))
                                }
                        }
                        // The chips appear only in Replay, because in Prepare the goal is fixed by
                        // the mode and cannot be switched here.
                        if (mode == LibraryFeatureGuideMode.Replay) {
                                Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                ) {
                                        // The selected state comes from displayGoal, and tapping
                                        // writes previewGoal. The resulting recomposition passes a
                                        // new goal to FeatureGuideDemo, which restarts its demo
                                        // from phase 0.
                                        GuideGoalChip(
                                                label = stringResource(R.string.library_capability_people),
                                                selected = displayGoal == LibraryAnalysisGoal.People,
                                                onClick = { previewGoal = LibraryAnalysisGoal.People },
                                                modifier = Modifier.weight(1f),
                                        )
                                        // The Photos chip reuses the Photos title string as its
                                        // label.
                                        GuideGoalChip(
                                                label =
                                                        stringResource(
                                                                R.string.library_feature_guide_photos_title
                                                        ),
                                                selected = displayGoal == LibraryAnalysisGoal.Photos,
                                                onClick = { previewGoal = LibraryAnalysisGoal.Photos },
                                                modifier = Modifier.weight(1f),
                                        )
                                }
                        }

                        FeatureGuideDemo(goal = displayGoal)

                        // Any goal other than People gets the semantic purpose text, so the Photos
                        // goal falls into the else branch.
                        Text(
                                text =
                                        stringResource(
                                                if (displayGoal == LibraryAnalysisGoal.People) {
                                                        R.string.library_capability_people_purpose
                                                } else {
                                                        R.string.library_capability_semantic_purpose
                                                }
                                        ),
                                color = SysaTraColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                        )

                        // The button exists only in Prepare. There, displayGoal always equals
                        // mode.goal, so onPrepare receives the goal the caller passed in.
                        if (mode is LibraryFeatureGuideMode.Prepare) {
                                Button(
                                        onClick = { onPrepare(displayGoal) },
                                        modifier = Modifier.fillMaxWidth(),
                                        colors =
                                                ButtonDefaults.buttonColors(
                                                        containerColor = SysaTraColors.primary,
                                                        contentColor = SysaTraColors.surface,
                                                ),
                                ) {
                                        Text(
                                                stringResource(
                                                        if (displayGoal == LibraryAnalysisGoal.People) {
                                                                R.string.library_feature_guide_prepare_people
                                                        } else {
                                                                R.string.library_feature_guide_prepare_photos
                                                        }
                                                )
                                        )
                                }
                        }
                }
        }
}

/**
 * In Prepare mode the title names the goal. In Replay mode it is one generic preview title,
 * whichever chip is selected.
 */
@Composable
private fun guideTitle(mode: LibraryFeatureGuideMode, goal: LibraryAnalysisGoal): String {
        return when (mode) {
                is LibraryFeatureGuideMode.Prepare -> {
                        stringResource(
                                if (goal == LibraryAnalysisGoal.People) {
                                        R.string.library_capability_people
                                } else {
                                        R.string.library_feature_guide_photos_title
                                }
                        )
                }
                LibraryFeatureGuideMode.Replay ->
                        stringResource(R.string.library_feature_guide_preview)
        }
}

/**
 * A text button that shows selection only through its label colour. The 2 dp horizontal padding
 * and single ellipsized line let two weighted chips sit side by side on narrow screens.
 */
@Composable
private fun GuideGoalChip(
        label: String,
        selected: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
) {
        TextButton(
                onClick = onClick,
                modifier = modifier,
                contentPadding =
                        PaddingValues(
                                horizontal = 2.dp,
                                vertical = 8.dp
                        ),
        ) {
                Text(
                        text = label,
                        modifier = Modifier.fillMaxWidth(),
                        color =
                                if (selected) {
                                        SysaTraColors.primary
                                } else {
                                        SysaTraColors.textSecondary
                                },
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                )
        }
}

/**
 * Keeps a phase counter (0, 1, 2) on a timer and turns it into two smoothly animated progress
 * values. For People, searchProgress straightens three tilted person tiles. For Photos,
 * searchProgress widens a search query, and resultProgress fades the non-matching tile and shows
 * the caption row.
 */
@Composable
private fun FeatureGuideDemo(goal: LibraryAnalysisGoal) {
        // Keyed on goal so the phase drops back to 0 at once when the goal changes, instead of
        // keeping the old demo's phase until the restarted effect resets it.
        var phase by remember(goal) { mutableIntStateOf(0) }
        // Keyed on goal, so a goal change cancels this loop and starts a fresh one. The loop never
        // ends by itself and stops only when the effect is cancelled, for example when the sheet
        // leaves composition. One cycle takes 300 + 650 + 3000 = 3950 ms.
        LaunchedEffect(goal) {
                while (true) {
                        // Resetting to 0 at the top of each cycle drops both progress targets back
                        // to 0, which replays the demo instead of showing it only once.
                        phase = 0
                        delay(300)
                        phase = 1
                        delay(650)
                        phase = 2
                        delay(3_000)
                }
        }
        // Phase 1 begins at 300 ms, so this 500 ms tween reaches 1 at about 800 ms, before the
        // result appears at 950 ms. On the next cycle the fall back toward 0 is cut off 300 ms in,
        // when phase turns 1 again. After the first cycle, the value therefore need not return
        // fully to 0 before rising.
        val searchProgress by
                animateFloatAsState(
                        targetValue = if (phase >= 1) 1f else 0f,
                        animationSpec = tween(500),
                        label = "guideStart",
                )
        // Runs from 950 ms to 1250 ms of each cycle and then holds at 1 for the 3000 ms pause.
        val resultProgress by
                animateFloatAsState(
                        targetValue = if (phase >= 2) 1f else 0f,
                        animationSpec = tween(300),
                        label = "guideDone",
                )

        // The demo sits on the secondary colour at 8% alpha, inside a rounded 16 dp panel.
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .background(
                                        color = SysaTraColors.secondary.copy(alpha = 0.08f),
                                        shape = RoundedCornerShape(16.dp),
                                )
                                .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
                // Only the Photos demo shows a search bar. The People demo starts straight with
                // the tile row.
                if (goal == LibraryAnalysisGoal.Photos) {
                        Row(
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .background(
                                                        SysaTraColors.surface,
                                                        RoundedCornerShape(10.dp),
                                                )
                                                .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                                Icon(
                                        Icons.Filled.Search,
                                        contentDescription = null,
                                        tint = SysaTraColors.textPrimary,
                                )
                                // The text's width is a fraction of the space left beside the
                                // icon, so the query appears to be typed out. For example, a
                                // searchProgress of 0.5 shows half the width. The 0.02 floor keeps
                                // the text from ever being measured at zero width, and maxLines 1
                                // clips it instead of wrapping.
                                Text(
                                        text =
                                                stringResource(
                                                        R.string.library_feature_guide_search_query
                                                ),
                                        modifier = Modifier.fillMaxWidth(searchProgress.coerceIn(0.02f, 1f)),
                                        color = SysaTraColors.textPrimary,
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 1,
                                )
                        }
                }
                // Each tile takes an equal weight, so the three tiles split the row width evenly
                // in both demos.
                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                ) {
                        if (goal == LibraryAnalysisGoal.People) {
                                // Builds three person tiles tilted by -12, 0 and 12 degrees. Only
                                // the middle tile (index 1) gets the secondary tint.
                                listOf(-12f, 0f, 12f).forEachIndexed { index, angle ->
                                        DemoTile(
                                                icon = Icons.Filled.Person,
                                                tint = if (index == 1) SysaTraColors.secondary else SysaTraColors.primary,
                                                modifier =
                                                        Modifier.weight(1f)
                                                                .graphicsLayer {
                                                                        // The tilt shrinks as the search progresses. At 0
                                                                        // the outer tiles lean by 12 degrees, at 0.5 by 6
                                                                        // degrees, and at 1 they stand straight. The middle
                                                                        // tile's angle is 0, so it never rotates.
                                                                        rotationZ =
                                                                                angle * (1f - searchProgress)
                                                                }
                                                                .offset(
                                                                        y =
                                                                                (if (index == 1) {
                                                                                        (-5).dp
                                                                                } else {
                                                                                        // At progress 0 the middle tile sits 5 dp higher and
                                                                                        // the outer tiles 7 dp lower. Both offsets scale
                                                                                        // down to 0 as searchProgress reaches 1, so the
                                                                                        // tiles end up aligned.
                                                                                        7.dp
                                                                                }) * (1f - searchProgress)
                                                                ),
                                        )
                                }
                        } else {
                                // The first two Photos tiles stay unchanged. Only the third tile
                                // reacts to resultProgress.
                                DemoTile(
                                        icon = Icons.Filled.WaterDrop,
                                        tint = SysaTraColors.secondary,
                                        modifier = Modifier.weight(1f),
                                )
                                DemoTile(
                                        icon = Icons.Filled.Image,
                                        tint = SysaTraColors.primary,
                                        modifier = Modifier.weight(1f),
                                )
                                // When resultProgress reaches 1, this tile ends at alpha 1 - 0.76
                                // = 0.24 and scale 1 - 0.12 = 0.88. That marks it as the image
                                // that is left out of the matches.
                                DemoTile(
                                        icon = Icons.Filled.Image,
                                        tint = SysaTraColors.textSecondary,
                                        modifier =
                                                Modifier.weight(1f)
                                                        .alpha(1f - resultProgress * 0.76f)
                                                        .scale(1f - resultProgress * 0.12f),
                                )
                        }
                }
                // Alpha only hides the caption row, so the row keeps its layout space while
                // invisible. The panel's height therefore does not jump when the result appears.
                Row(
                        modifier = Modifier.alpha(resultProgress),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                        // The icon follows the goal: a person for People, a check mark for Photos.
                        Icon(
                                if (goal == LibraryAnalysisGoal.People) Icons.Filled.Person else Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = SysaTraColors.primary,
                        )
                        Text(
                                text =
                                        stringResource(
                                                if (goal == LibraryAnalysisGoal.People) {
                                                        R.string.library_feature_guide_person_example
                                                } else {
                                                        R.string.library_feature_guide_matches
                                                }
                                        ),
                                color = SysaTraColors.primary,
                                style =
                                        MaterialTheme.typography.bodySmall.copy(
                                                fontWeight = FontWeight.SemiBold
                                        ),
                        )
                }
        }
}

/**
 * The caller's modifier is applied first, so its weight, rotation, offset, alpha and scale act on
 * the whole tile. Clipping before the background gives the tile its rounded corners at a fixed
 * height of 60 dp.
 */
@Composable
private fun DemoTile(icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
        Box(
                modifier =
                        modifier.height(60.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(SysaTraColors.surface),
                contentAlignment = Alignment.Center,
        ) {
                // The icon has no content description, so accessibility services skip it, and its
                // 26 dp size is the same in every tile.
                Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = tint,
                )
        }
}
