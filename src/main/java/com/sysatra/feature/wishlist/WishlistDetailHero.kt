/*
 * Builds, with Jetpack Compose, the header and the empty state for a wishlist detail screen.
 * WishlistDetailHeroCard stacks a cover with a dark gradient and a category, name and owner
 * overlay, then an optional collapsible description and a line of counts. The hero card holds the
 * expanded and canExpand flags and passes them to WishlistExpandableDescription, which reports
 * overflow through onCanExpand and toggles through onExpandedChange. WishlistDetailEmptyState
 * picks an icon, title and hint for each empty kind, and offers an add action only for an empty
 * list.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistDetailEmptyKind
import com.sysatra.feature.wishlist.domain.wishlistDetailMeta

/**
 * Hero card for one wishlist: cover overlay, description and counts. The caller chooses through
 * showOwner whether the owner's name appears.
 */
@Composable
fun WishlistDetailHeroCard(
    detail: WishlistDetailDto,
    coverUrls: List<String>,
    showOwner: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both flags are keyed on id and description, so opening another wishlist or changing the text
    // starts collapsed and measures again. rememberSaveable keeps them across configuration
    // changes.
    var expanded by rememberSaveable(detail.id, detail.description) { mutableStateOf(false) }
    // Only ever set to true here. Once expanded, the text no longer overflows, so this must stay
    // true or the collapse link would disappear.
    var canExpand by rememberSaveable(detail.id, detail.description) { mutableStateOf(false) }
    // Trimming makes a whitespace-only description count as empty, which hides the block and
    // changes the top padding of the counts line.
    val desc = detail.description.trim()

    Column(
        modifier
            .fillMaxWidth()
            .clip(HeroCorner)
            .background(SysaTraColors.surface),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(HeroCoverHeight),
        ) {
            // The face is given only the category, id and cover URLs. The other positional
            // arguments are passed as blank, false, empty or null, and it fills the fixed-height
            // cover box.
            WishlistMagazineFace(
                "",
                "",
                detail.category,
                detail.id,
                coverUrls,
                false,
                emptyList(),
                null,
                false,
                Modifier.matchParentSize(),
            )
            // Declared after the face so it draws on top. It darkens from 8% black at the top to
            // 72% at the bottom, behind the white text anchored at the bottom.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.08f),
                            1f to Color.Black.copy(alpha = 0.72f),
                        ),
                    ),
            )
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
            ) {
                // The raw category value is mapped through WishlistCategory.fromWire before
                // labelling. RoundedCornerShape(50) rounds the corners by half the height, which
                // makes a pill.
                Text(
                    wishlistCategoryLabel(WishlistCategory.fromWire(detail.category)),
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = SysaTraColors.textPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The name is capped at two lines and ends in an ellipsis.
                Text(
                    text = detail.name,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The owner line needs both the caller's flag and a name with some non-whitespace
                // character.
                if (showOwner && detail.ownerName.isNotBlank()) {
                    Text(
                        text = detail.ownerName,
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color.White.copy(alpha = 0.88f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        if (desc.isNotEmpty()) {
            WishlistExpandableDescription(
                text = desc,
                expanded = expanded,
                canExpand = canExpand,
                onCanExpand = { canExpand = true },
                onExpandedChange = { expanded = it },
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
            )
        }
        // placeCount is always shown. followCount and viewCount are added only when
        // wishlistDetailMeta returns them as non-null.
        val meta = wishlistDetailMeta(
            placeCount = detail.placeCount,
            followCount = detail.followCount,
            viewCount = detail.viewCount,
        )
        // The parts are joined with " · ". For example, with a null followCount the line reads
        // places · views.
        val metaLine = buildList {
            add(stringResource(R.string.wishlist_place_count, meta.placeCount))
            meta.followCount?.let { add(stringResource(R.string.wishlist_detail_followers, it)) }
            meta.viewCount?.let { add(stringResource(R.string.wishlist_detail_views, it)) }
        }.joinToString(" · ")
        // The top gap is 12dp when there is no description. Otherwise it is 0, because the
        // description already ends with 4dp of bottom padding.
        Text(
            text = metaLine,
            modifier = Modifier.padding(
                start = 16.dp,
                top = if (desc.isEmpty()) 12.dp else 0.dp,
                end = 16.dp,
                bottom = 14.dp,
            ),
            color = SysaTraColors.textSecondary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Stateless: the caller owns expanded and canExpand and must feed back the changes reported
 * through the two callbacks.
 */
@Composable
fun WishlistExpandableDescription(
    text: String,
    expanded: Boolean,
    canExpand: Boolean,
    onCanExpand: () -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth()) {
            // While collapsed, maxLines is 4. hasVisualOverflow is true only when that limit cuts
            // the text, and onCanExpand may then run on every layout, so the caller's handler must
            // be safe to repeat.
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                color = SysaTraColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                maxLines = if (expanded) Int.MAX_VALUE else CollapsedLines,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { layout ->
                    if (layout.hasVisualOverflow) onCanExpand()
                },
            )
            // The fade and the ellipsis button appear only while collapsed and after overflow has
            // been detected.
            if (!expanded && canExpand) {
                // A 28dp band at the bottom blends from transparent to the surface colour and
                // softens the last visible line.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(DescriptionFade)
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                1f to SysaTraColors.surface,
                            ),
                        ),
                )
                // The surface background hides the text under the button. clickable comes before
                // padding, so the padding is part of the tap area.
                Text(
                    text = "…",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .background(SysaTraColors.surface, RoundedCornerShape(50))
                        .clickable { onExpandedChange(true) }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = SysaTraColors.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Text that fits in four lines never sets canExpand, so no collapse link appears for it.
        if (expanded && canExpand) {
            Text(
                text = stringResource(R.string.wishlist_detail_collapse),
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 6.dp)
                    .clickable { onExpandedChange(false) },
                color = SysaTraColors.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shown when a detail list has nothing to display. kind tells an empty list apart from an empty
 * filter or an empty search.
 */
@Composable
fun WishlistDetailEmptyState(
    kind: WishlistDetailEmptyKind,
    onAdd: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // These when expressions have no else branch, so they must cover every WishlistDetailEmptyKind
    // value; a new kind needs a branch in all three.
    val icon = when (kind) {
        WishlistDetailEmptyKind.EmptyList -> Icons.Outlined.Place
        WishlistDetailEmptyKind.Filter -> Icons.Outlined.FilterList
        WishlistDetailEmptyKind.Search -> Icons.Outlined.Search
    }
    val title = when (kind) {
        WishlistDetailEmptyKind.EmptyList -> stringResource(R.string.wishlist_no_places)
        WishlistDetailEmptyKind.Filter -> stringResource(R.string.wishlist_filter_empty)
        WishlistDetailEmptyKind.Search -> stringResource(R.string.wishlist_detail_search_empty)
    }
    val hint = when (kind) {
        WishlistDetailEmptyKind.EmptyList -> stringResource(R.string.wishlist_detail_empty_hint)
        WishlistDetailEmptyKind.Filter -> stringResource(R.string.wishlist_detail_filter_empty_hint)
        WishlistDetailEmptyKind.Search -> stringResource(R.string.wishlist_detail_search_empty_hint)
    }
    // The short accent bar under the icon appears only for a truly empty list.
    val showAccent = kind == WishlistDetailEmptyKind.EmptyList
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null because the title below states the meaning.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = SysaTraColors.primaryInk,
        )
        if (showAccent) {
            Spacer(
                Modifier
                    .padding(top = 12.dp)
                    .size(width = 22.dp, height = 1.5.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.primary.copy(alpha = 0.55f)),
            )
        }
        Text(
            text = title,
            modifier = Modifier.padding(top = 18.dp),
            color = SysaTraColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = hint,
            modifier = Modifier.padding(top = 6.dp),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )
        // The add action needs both the EmptyList kind and a non-null onAdd. Filter and search
        // results never show it, even when onAdd is given.
        if (kind == WishlistDetailEmptyKind.EmptyList && onAdd != null) {
            Text(
                text = stringResource(R.string.wishlist_detail_add),
                modifier = Modifier
                    .padding(top = 18.dp)
                    .clickable(onClick = onAdd),
                color = SysaTraColors.primaryInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * CollapsedLines sets the collapsed maxLines. The sizes set the cover height, card corner radius
 * and fade band height.
 */
private const val CollapsedLines = 4
private val HeroCoverHeight = 220.dp
private val HeroCorner = RoundedCornerShape(16.dp)
private val DescriptionFade = 28.dp
