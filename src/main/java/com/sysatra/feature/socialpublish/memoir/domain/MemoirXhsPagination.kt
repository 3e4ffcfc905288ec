/*
 * Splits content blocks into pages of a fixed content height. Line-split blocks may break between
 * lines, and atomic blocks stay whole. makePlan flattens the blocks into items with makeItems and
 * builds a running height prefix. It then runs pack twice: a greedy fill finds the fewest pages,
 * and a balanced fill aims each page at an even share of the height left. pack merges consecutive
 * items into Piece ranges through appendItem.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlin.math.max

/**
 * Block-level normal-flow pagination for rich text. Blocks may be line-split through the
 * caller-provided [Block.lineHeights]; other content blocks are packed atomically.
 */
object MemoirXhsPagination {
    data class Block(
        val atomicHeight: Float,
        val lineHeights: List<Float>,
    ) {
        val isSplittable: Boolean get() = lineHeights.isNotEmpty()
        /**
         * A lines block with an empty list is not splittable and has height 0, so makeItems drops
         * it.
         */
        val totalHeight: Float get() = if (isSplittable) lineHeights.sum() else atomicHeight

        companion object {
            fun atomic(height: Float) = Block(atomicHeight = height, lineHeights = emptyList())
            fun lines(heights: List<Float>) = Block(atomicHeight = 0f, lineHeights = heights)
        }
    }

    data class Piece(
        val blockIndex: Int,
        /** Inclusive line start for line-split blocks. Atomic blocks represent all lines as one piece. */
        val lineStart: Int,
        /** Exclusive line end for line-split blocks. Atomic blocks represent all lines as one piece. */
        val lineEndExclusive: Int,
    )

    /**
     * pages and pageFillHeights are index-aligned. Each fill counts the spacing between pieces but
     * not the spacing before a page's first piece.
     */
    data class Plan(
        val pages: List<List<Piece>>,
        val pageFillHeights: List<Float>,
    ) {
        val pageCount: Int get() = pages.size
    }

    sealed class Failure : Exception() {
        /**
         * Thrown when one line or atomic block is taller than the page content height, so it
         * cannot fit on any page.
         */
        data class BlockTooTall(val blockIndex: Int, val height: Float, val limit: Float) : Failure()
        data class TooManyPages(val needed: Int, val max: Int) : Failure()
    }

    private data class Item(
        val height: Float,
        val leadingSpacing: Float,
        val blockIndex: Int,
        val lineIndex: Int,
    )

    @Throws(Failure.BlockTooTall::class, Failure.TooManyPages::class)
    fun makePlan(
        blocks: List<Block>,
        /** `spacing[i]` is the gap before block (i+1). */
        boundarySpacings: List<Float> = emptyList(),
        pageContentHeight: Float,
        maxPageCount: Int,
    ): Plan {
        /**
         * Returns an empty plan instead of failing when there are no blocks or a limit is not
         * positive.
         */
        if (blocks.isEmpty() || maxPageCount <= 0 || pageContentHeight <= 0f) {
            return Plan(emptyList(), emptyList())
        }

        val items = makeItems(blocks, boundarySpacings)
        if (items.isEmpty()) return Plan(emptyList(), emptyList())
        /**
         * prefix[k] is the sum of height plus leading spacing of the first k items. pack subtracts
         * entries to get the height still to place.
         */
        val prefix = MutableList(items.size + 1) { 0f }
        items.forEachIndexed { i, item ->
            prefix[i + 1] = prefix[i] + item.height + item.leadingSpacing
        }

        /**
         * With the full page height as target, this pass also raises BlockTooTall before the page
         * count is checked.
         */
        val feasible = pack(items, prefix, pageContentHeight, idealPageCount = null)
        if (feasible.pageCount > maxPageCount) {
            throw Failure.TooManyPages(feasible.pageCount, maxPageCount)
        }

        /**
         * Example: four items of height 100 and a page height of 350. The greedy pass fills 300
         * and then 100. The balanced pass targets 400/2 = 200 per page and fills 200 and 200.
         */
        val balanced = pack(items, prefix, pageContentHeight, idealPageCount = feasible.pageCount)
        return if (balanced.pageCount <= feasible.pageCount) balanced else feasible
    }

    private fun makeItems(
        blocks: List<Block>,
        boundarySpacings: List<Float>,
    ): List<Item> = blocks.flatMapIndexed { blockIndex, block ->
        if (block.totalHeight <= 0f) return@flatMapIndexed emptyList()
        // Spacing before block i is boundarySpacings[i-1]. A missing entry counts as 0.
        val spacingBefore = if (blockIndex <= 0) 0f else boundarySpacings.getOrElse(blockIndex - 1) { 0f }
        if (block.isSplittable) {
            block.lineHeights.mapIndexed { lineIndex, height ->
                Item(height, if (lineIndex == 0) spacingBefore else 0f, blockIndex, lineIndex)
            }
        } else {
            listOf(Item(block.atomicHeight, spacingBefore, blockIndex, 0))
        }
    }

    @Throws(Failure.BlockTooTall::class)
    private fun pack(
        items: List<Item>,
        idealPrefix: List<Float>,
        pageContentHeight: Float,
        idealPageCount: Int?,
    ): Plan {
        val pages = mutableListOf<List<Piece>>()
        val fills = mutableListOf<Float>()
        var start = 0

        while (start < items.size) {
            // The floor of 1 makes the last page target all remaining height if balancing overruns
            // the ideal count.
            val remainingPages = if (idealPageCount == null) Int.MAX_VALUE else max(idealPageCount - pages.size, 1)
            val target = if (idealPageCount == null) {
                pageContentHeight
            } else {
                max(idealPrefix[items.size] - idealPrefix[start], 0f) / remainingPages
            }
            var used = 0f
            val page = mutableListOf<Piece>()
            var next = start

            while (next < items.size) {
                val item = items[next]
                if (item.height > pageContentHeight) {
                    throw Failure.BlockTooTall(item.blockIndex, item.height, pageContentHeight)
                }
                // The first piece on a page gets no leading spacing.
                val extra = (if (page.isEmpty()) 0f else item.leadingSpacing) + item.height
                if (extra > pageContentHeight - used) break
                // A page closes once it reaches its target, but only after it holds at least one
                // item.
                if (page.isNotEmpty() && used >= target) break
                used += extra
                page.appendItem(item)
                next += 1
            }

            if (page.isEmpty()) break
            pages += page.toList()
            fills += used
            start = next
        }

        return Plan(pages = pages, pageFillHeights = fills)
    }

    private fun MutableList<Piece>.appendItem(item: Item) {
        val last = lastOrNull()
        if (last != null && last.blockIndex == item.blockIndex && last.lineEndExclusive == item.lineIndex) {
            this[lastIndex] = last.copy(lineEndExclusive = item.lineIndex + 1)
        } else {
            add(Piece(item.blockIndex, item.lineIndex, item.lineIndex + 1))
        }
    }
}
