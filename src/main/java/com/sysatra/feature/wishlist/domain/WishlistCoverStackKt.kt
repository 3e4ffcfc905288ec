/*
 * Turns stack state and gesture readings into card layouts and page decisions for the stacked
 * cover. wishlistCoverCards picks a resting, forward or backward layout from the drag sign and
 * whether a neighbouring page exists; each layout starts from restingPose and blends poses with
 * card. wishlistCoverSettledIndex decides the page after release, and the axis checks decide
 * whether a gesture is horizontal. Every function is pure and reads only the WishlistCoverStack
 * constants.
 */
@file:JvmName("WishlistCoverStackKt")

package com.sysatra.feature.wishlist.domain

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The stack's layout as data: one [WishlistCoverCard] per visible page, back to
 * front, at the offset the drag asks for.
 */
fun wishlistCoverCards(
    pageCount: Int,
    index: Int,
    dragX: Float,
    travel: Float,
): List<WishlistCoverCard> {
    if (pageCount <= 0) return emptyList()
    val page = index.coerceIn(0, pageCount - 1)
    // The gutter is never below COMMIT_DISTANCE (48px), so the backward reveal never divides by a
    // zero or tiny travel.
    val gutter = maxOf(travel, WishlistCoverStack.COMMIT_DISTANCE)
    // Only pages after the current one can sit behind it, capped at two; with 5 pages on page 3
    // this gives min(2, 1) = 1.
    val behind = min(WishlistCoverStack.BEHIND_LIMIT, pageCount - page - 1)
    return when {
        dragX > 0f && page > 0 -> backwardCards(pageCount, page, dragX, gutter, behind)
        dragX < 0f && page < pageCount - 1 -> forwardCards(pageCount, page, dragX, behind)
        else -> restingCards(pageCount, page, behind)
    }
}

fun wishlistCoverSettledIndex(
    current: Int,
    count: Int,
    translationX: Float,
    velocityX: Float,
): Int {
    // With no translation yet, the sign of the velocity stands in for the direction.
    val fingerDirection = if (translationX == 0f) velocityX else translationX
    if (!wishlistCoverClaims(count, current, fingerDirection)) return current
    val dragPast = abs(translationX) >= WishlistCoverStack.COMMIT_DISTANCE
    // A fling needs at least 900 of velocity and at least 8px of movement; for example, -30px at
    // -1000 flings forward even though it falls short of 48px.
    val fling =
        abs(velocityX) >= WishlistCoverStack.COMMIT_VELOCITY &&
            abs(translationX) >= 8f
    if (!dragPast && !fling) return current
    // A negative direction means the finger moved left, which advances to the next page, clamped
    // to the last one.
    return if (fingerDirection < 0f) {
        min(current + 1, count - 1)
    } else {
        max(current - 1, 0)
    }
}

/** True when the stack can move to a neighbouring page in the drag direction. */
fun wishlistCoverClaims(
    pageCount: Int,
    index: Int,
    translationX: Float,
): Boolean {
    // A single page, or no movement, never claims the gesture.
    if (pageCount <= 1 || translationX == 0f) return false
    val page = index.coerceIn(0, pageCount - 1)
    return when {
        translationX > 0f -> page > 0
        else -> page < pageCount - 1
    }
}

/**
 * True when the stack has more than one page and the gesture is horizontal.
 */
fun wishlistCoverClaimsHorizontal(
    pageCount: Int,
    translationX: Float,
    translationY: Float,
    velocityX: Float,
    velocityY: Float,
): Boolean {
    if (pageCount <= 1) return false
    return wishlistCoverAxisIsHorizontal(translationX, translationY, velocityX, velocityY)
}

/**
 * Compares translations once either axis has moved 8px; before that, compares
 * velocities if the horizontal one reaches 80, else the axis is not horizontal.
 */
fun wishlistCoverAxisIsHorizontal(
    translationX: Float,
    translationY: Float,
    velocityX: Float,
    velocityY: Float,
): Boolean {
    val dominantTranslation =
        when {
            // For a translation of (10, 3), translations decide and the result is horizontal; for
            // (2, 1) with velocity (90, 200), velocities decide and the result is false.
            abs(translationX) >= 8f || abs(translationY) >= 8f -> translationX to translationY
            abs(velocityX) >= 80f -> velocityX to velocityY
            else -> return false
        }
    return abs(dominantTranslation.first) > abs(dominantTranslation.second)
}

/** Resting offset and rotation of a card at a given depth in the stack. */
private data class Pose(val offsetX: Float, val rotationDegrees: Float)

private fun restingPose(
    pageCount: Int,
    currentPage: Int,
    depth: Int,
): Pose? {
    if (pageCount <= 0 || depth < 0) return null
    val page = currentPage.coerceIn(0, pageCount - 1)
    val behind = min(WishlistCoverStack.BEHIND_LIMIT, pageCount - page - 1)
    /**
     * For example, with behind 2, depth 0 rests at offset -8 and rotation 0, and depth 2 rests at
     * offset 0 and rotation 5.
     */
    return if (depth > behind) null else pose(behind, depth)
}

private fun pose(
    behind: Int,
    depth: Int,
): Pose =
    Pose(
        offsetX = (depth - behind) * WishlistCoverStack.EDGE_STEP,
        rotationDegrees = depth * WishlistCoverStack.ROTATION_STEP_DEGREES,
    )

private fun restingCards(
    pageCount: Int,
    currentPage: Int,
    behind: Int,
): List<WishlistCoverCard> =
    buildList {
        // Deepest first, so the list runs back to front.
        for (depth in behind downTo 0) {
            val pose = restingPose(pageCount, currentPage, depth) ?: continue
            add(WishlistCoverCard(depth, pose.offsetX, pose.rotationDegrees))
        }
    }

private fun forwardCards(
    pageCount: Int,
    currentPage: Int,
    dragPx: Float,
    behind: Int,
): List<WishlistCoverCard> {
    // Progress runs from 0 to 1; a drag of -24px gives 0.5.
    val commit = min(1f, -dragPx / WishlistCoverStack.COMMIT_DISTANCE)
    return buildList {
        val enteringHome = pose(behind, behind + 1)
        val nextRest = restingPose(pageCount, currentPage + 1, behind)
        // The card entering from beyond the stack is added only if that page exists and the drag
        // has started.
        if (commit > 0f && nextRest != null && currentPage + behind + 1 < pageCount) {
            add(card(behind + 1, enteringHome, nextRest, commit))
        }
        // Each behind card moves from its current depth toward one level shallower on the next
        // page.
        for (depth in behind downTo 1) {
            val rise = restingPose(pageCount, currentPage, depth) ?: continue
            val settle = restingPose(pageCount, currentPage + 1, depth - 1) ?: continue
            add(card(depth, rise, settle, commit))
        }
        // The top card tracks the finger, and its tilt is clamped at -8 degrees; a drag of -24
        // tilts it -4.
        val top = restingPose(pageCount, currentPage, 0) ?: Pose(0f, 0f)
        add(
            WishlistCoverCard(
                0,
                top.offsetX + dragPx,
                max(
                    -WishlistCoverStack.EXIT_ROTATION_DEGREES,
                    dragPx / WishlistCoverStack.COMMIT_DISTANCE *
                        WishlistCoverStack.EXIT_ROTATION_DEGREES,
                ),
            ),
        )
    }
}

private fun backwardCards(
    pageCount: Int,
    currentPage: Int,
    dragPx: Float,
    gutterPx: Float,
    behind: Int,
): List<WishlistCoverCard> {
    // With travel 100 and a drag of 50, reveal is 0.5.
    val reveal = min(1f, dragPx / gutterPx)
    val previous = currentPage - 1
    return buildList {
        for (depth in behind downTo 0) {
            val settled = restingPose(pageCount, currentPage, depth) ?: continue
            // When the previous page's stack has fewer levels, the shared pose formula supplies
            // the deeper target.
            val returning = restingPose(pageCount, previous, depth + 1) ?: pose(behind, depth + 1)
            add(card(depth, settled, returning, reveal))
        }
        val entering = restingPose(pageCount, previous, 0)
        if (entering != null) {
            // The previous page enters at depth -1, starting one gutter to the left tilted -8
            // degrees, and reaches its rest upright at full reveal.
            add(
                WishlistCoverCard(
                    -1,
                    entering.offsetX + dragPx - gutterPx,
                    (1f - reveal) * -WishlistCoverStack.EXIT_ROTATION_DEGREES,
                ),
            )
        }
    }
}

/**
 * Blends linearly: progress 0 gives from, and progress 1 gives to.
 */
private fun card(
    depth: Int,
    from: Pose,
    to: Pose,
    progress: Float,
): WishlistCoverCard =
    WishlistCoverCard(
        depth,
        from.offsetX + (to.offsetX - from.offsetX) * progress,
        from.rotationDegrees +
            (to.rotationDegrees - from.rotationDegrees) * progress,
    )
