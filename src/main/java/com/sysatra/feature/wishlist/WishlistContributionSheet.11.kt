package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

private val GuideMark = Color(0xFFF7E3B0)

private val CategoryIds = listOf(
    "street",
    "architecture",
    "nature",
    "food",
    "night_city",
    "history",
    "art",
    "people"
)

/**
 * Keyed by the same ids as CategoryIds; an id with no entry gives null from a lookup.
 */
private val CategoryLabelRes: Map<String, Int> = mapOf(
    "street" to R.string.wishlist_poi_category_street,
    "architecture" to R.string.wishlist_poi_category_architecture,
    "nature" to R.string.wishlist_poi_category_nature,
    "food" to R.string.wishlist_poi_category_food,
    "night_city" to R.string.wishlist_poi_category_night_city,
    "history" to R.string.wishlist_poi_category_history,
    "art" to R.string.wishlist_poi_category_art,
    "people" to R.string.wishlist_poi_category_people
)

internal sealed interface ContributeStep {
    data object Loading : ContributeStep
    data object NeedsBinding : ContributeStep
    data object Form : ContributeStep
    data object Done : ContributeStep
    data object AlreadyMastered : ContributeStep
    data class Error(
        val message: String
    ) : ContributeStep
}

private data class PoiLocationDraft(
    val mode: LocationMode,
    val lat: Double? = null,
    val lng: Double? = null
)

private enum class LocationMode {
    NONE,
    USE_STILL,
    PICK, EMPTY
}

@Composable
private fun ModerationNote(
    text: String?
) {
    // A null or blank note draws nothing, so callers can pass an empty string.
    if (text.isNullOrBlank()) return
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFFFF3E0))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            tint = Color(0xFFB8651A),
            modifier = Modifier.size(14.dp)
        )
        Text(text, color = Color(0xFF8A4B14), fontSize = 11.sp, lineHeight = 15.sp)
    }
}

@Composable
private fun Caption(
    text: String
) {
    Text(
        text, color = SysaTraColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium
    )
}

// Photo card: header, the current cover photo, then either the binding prompt or a grid of GPS stills, and a footer.
@Composable
private fun PhotoCard(
    currentPhotoUrl: String?,
    stills: List<WishlistGpsStill>,
    canBind: Boolean,
    onGoBind: (() -> Unit)?,
    moderationNote: String,
    pickedStillId: String?,
    onToggle: (Int, Boolean) -> Unit
) {
    SurfaceCard {
        Text(
            stringResource(R.string.wishlist_poi_photo_header),
            color = SysaTraColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Without a current photo URL, the cover row is left out.
        if (currentPhotoUrl != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = currentPhotoUrl,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Text(stringResource(R.string.wishlist_poi_photo_current), color = SysaTraColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // With no stills, the binding prompt is shown in place of the grid.
        if (stills.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(SysaTraColors.primarySubtle)
                    .border(1.dp, SysaTraColors.primary.copy(alpha = 0.38f), RoundedCornerShape(12.dp))
                    .clickable(enabled = canBind && onGoBind != null, onClick = { onGoBind?.invoke() })
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    stringResource(R.string.wishlist_poi_photo_needs_binding),
                    color = SysaTraColors.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                // The link text depends on onGoBind alone, while the tap also needs canBind.
                if (onGoBind != null) {
                    Text(
                        stringResource(R.string.wishlist_poi_photo_go_bind),
                        color = SysaTraColors.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        } else {
            val density = LocalDensity.current
            // The drift threshold is converted to pixels once per composition; at density 2.0,
            // 44dp is 88px.
            val longPressSlopPx = with(density) { 44.dp.toPx() }
            // Splits the stills into rows of at most three; the last row may hold one or two.
            stills.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { still ->
                        val index = stills.indexOf(still)
                        Box(
                            modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                                .pointerInput(still.id, pickedStillId, longPressSlopPx, canBind) {
                                    // Each pass handles one gesture; after it ends, the loop waits
                                    // for the next first down.
                                    while (true) {
                                        awaitPointerEventScope {
                                            val initialTouch: Offset = awaitFirstDown().position

                                            // The timeout result is null only when no up or cancel
                                            // arrived within the long-press timeout, so a tap
                                            // released sooner leaves timedOut false and toggles
                                            // nothing.
                                            val timedOut = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation() } == null

                                            if (timedOut && canBind) {
                                                // After a long press, follow the pointer until it drifts past the slop or lifts.
                                                var drifted = false
                                                // Runs until some pointer moves more than
                                                // longPressSlopPx from the first touch, or until
                                                // every pointer has lifted; drifted keeps the result
                                                // of the last event read.
                                                do {
                                                    val event = awaitPointerEvent()
                                                    drifted = event.changes.any {
                                                        (it.position - initialTouch).getDistance() > longPressSlopPx
                                                    }
                                                } while (!drifted && event.changes.any { it.pressed })
                                                // The index points into the full stills list, not
                                                // the row, and drifted tells whether the press ended
                                                // by moving away rather than lifting.
                                                onToggle(index, drifted)
                                            }
                                        }
                                    }
                                }, contentAlignment = Alignment.TopStart
                        ) {
                            WishlistStillImage(still, Modifier.fillMaxSize(), ContentScale.Crop)
                            // Only the tile whose id equals pickedStillId shows the check mark and
                            // the unpick description.
                            val picked = still.id == pickedStillId
                            Icon(
                                if (picked) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                                contentDescription = stringResource(if (picked) R.string.wishlist_poi_photo_unpick else R.string.wishlist_poi_photo_pick),
                                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp),
                                tint = if (picked) SysaTraColors.primary else Color.White
                            )
                        }
                    }
                    // Pads a short last row so its tiles keep a third of the width; with 7 stills
                    // the last row gets one tile and two spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        ModerationNote(moderationNote)
        Caption(stringResource(R.string.wishlist_poi_photo_footer))
    }
}
