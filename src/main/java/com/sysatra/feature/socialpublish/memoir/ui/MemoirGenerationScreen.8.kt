package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.LongformMemoirProgressPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingRowPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobArtifactSpec

private fun currentPhotoIndex(state: MutableState<Int?>): Int? = state.value

// Falls back to the first photo when the item is no longer in the list.
private fun photoGridSelectIndex(
    photos: List<MemoirGenerationPhotoItem>,
    item: MemoirGenerationPhotoItem,
    state: MutableState<Int?>,
) {
    val index = photos.indexOf(item).takeIf { it >= 0 } ?: 0
    setPhotoIndex(state, index)
}

private fun removePhotoItem(model: MemoirGenerationViewModel, item: MemoirGenerationPhotoItem) {
    model.removePhoto(item.ref)
}

private fun clearPhotoIndex(state: MutableState<Int?>) {
    setPhotoIndex(state, null)
}

@Composable
private fun AddPhotoTile(
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val borderColor = SysaTraColors.textTertiary.copy(alpha = 0.45f)
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(MemoirGenerationLayout.thumbCornerRadius))
            .clickable(onClick = onClick)
            .drawBehind {
                // Dash lengths are raw pixels (12 on, 10 off), not dp, so the dash pattern looks
                // denser on high-density screens.
                val stroke = Stroke(
                    width = 2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                )
                // The stroke is centred on the tile edge and drawn inside the clip, so only the
                // inner half of the 2dp width shows.
                drawRoundRect(
                    color = borderColor,
                    cornerRadius = CornerRadius(MemoirGenerationLayout.thumbCornerRadius.toPx()),
                    style = stroke,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = stringResource(R.string.memoir_generation_add_photos),
            modifier = Modifier.size(MemoirGenerationLayout.addIconSize),
            tint = SysaTraColors.textSecondary,
        )
    }
}

@Composable
private fun billingCopy(
    presentation: MemoirBillingRowPresentation,
    recognizedCount: Int,
): String = when (presentation) {
    MemoirBillingRowPresentation.Paid -> stringResource(R.string.memoir_generation_billing_paid)
    // Of the billing variants, only the expanded one puts the recognized photo count into its
    // text.
    MemoirBillingRowPresentation.ExpandedPaid -> stringResource(
        R.string.memoir_generation_billing_expanded,
        recognizedCount,
    )
    MemoirBillingRowPresentation.FirstFree -> stringResource(R.string.memoir_generation_billing_first_free)
    MemoirBillingRowPresentation.UnknownFirstFree ->
        stringResource(R.string.memoir_generation_billing_unknown)
    MemoirBillingRowPresentation.OfflineNeedsNetwork ->
        stringResource(R.string.memoir_generation_billing_offline)
}

/**
 * Matching ignores case. An empty message and "queued", "upload" and "vl" all get the
 * understanding title, and so does any unknown stage, so only "llm" and "charge" change the title.
 */
@Composable
private fun progressTitle(message: String): String = when (message.lowercase()) {
    "llm" -> stringResource(R.string.memoir_generation_progress_title)
    "", "queued", "upload", "vl" -> stringResource(R.string.longform_generation_stage_understanding)
    "charge" -> stringResource(R.string.memoir_generation_progress_charge_title)
    else -> stringResource(R.string.longform_generation_stage_understanding)
}

@Composable
private fun progressDetail(state: MemoirGenerationUiState): String = when (state.progressMessage.lowercase()) {
    "llm" -> stringResource(R.string.memoir_generation_progress_writing)
    "vl" -> {
        val effectiveTotal = LongformMemoirProgressPresentation.effectiveVLTotal(
            progressVlTotal = state.progressVlTotal,
            selectedPhotoCount = state.selectedRefs.size,
        )
        // A total of 0 shows the pending text instead of a "completed of 0" count.
        val text = if (effectiveTotal > 0) {
            stringResource(
                R.string.memoir_generation_progress_recognizing,
                state.progressVlCompleted,
                effectiveTotal,
            )
        } else {
            stringResource(R.string.memoir_generation_progress_recognizing_pending)
        }
        // Checks the larger of the effective total and the selection size, so a low reported total
        // cannot hide the ETA. For example, a total of 0 with 30 selected photos checks 30.
        val isLongRun = LongformMemoirProgressPresentation.shouldShowRecognizingEta(
            maxOf(effectiveTotal, state.selectedRefs.size),
        )
        if (isLongRun) {
            "$text · ${stringResource(R.string.memoir_generation_progress_recognizing_eta)}"
        } else {
            text
        }
    }
    "charge" -> if (state.isFirstFreeRun) {
        stringResource(R.string.memoir_generation_progress_charge_free)
    } else {
        // The paid charge line prices every selected photo as recognized and never applies the
        // first-free rule, since that case is handled just above.
        stringResource(
            R.string.memoir_generation_progress_charge_paid,
            MemoirJobArtifactSpec.expectedCredits(
                isFirstFree = false,
                recognizedPhotoCount = state.selectedRefs.size,
            ),
        )
    }
    else -> stringResource(R.string.memoir_generation_progress_pending)
}
