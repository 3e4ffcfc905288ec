/*
 * Groups a flat list of article blocks into sections that each begin at a heading, then wraps them
 * as indexed chunks. Segmented copy is needed only when more than one section results.
 */
package com.sysatra.feature.socialpublish.domain

/** Splits article blocks into heading-led sections for segmented copy. */
object LongformArticleChunkSplitter {

    private const val KIND_HEADING = "heading"
    private const val KIND_IMAGE = "image"

    data class Chunk(
        val index: Int,
        val blocks: List<ArticleBlock>
    ) {
        /**
         * Computed again on every access rather than stored.
         */
        val imageCount: Int get() = countImages(blocks)
    }

    fun countImages(blocks: List<ArticleBlock>): Int =
        blocks.count { it.kind == KIND_IMAGE }

    fun needsSegmentedCopy(blocks: List<ArticleBlock>): Boolean =
        chunks(blocks).size > 1

    fun chunks(blocks: List<ArticleBlock>): List<Chunk> =
        sections(blocks).mapIndexed { idx, sectionBlocks ->
            Chunk(index = idx, blocks = sectionBlocks)
        }

    /** Ordered sections; a heading starts a new section. */
    fun sections(blocks: List<ArticleBlock>): List<List<ArticleBlock>> {
        if (blocks.isEmpty()) return emptyList()

        val sectionList = mutableListOf<List<ArticleBlock>>()
        val current = mutableListOf<ArticleBlock>()
        for (block in blocks) {
            // A heading closes the current section only if that section is non-empty, so blocks
            // before the first heading form their own section. For example, [text, heading, image,
            // heading] becomes [[text], [heading, image], [heading]].
            if (block.kind == KIND_HEADING && current.isNotEmpty()) {
                // The list is copied before clear(), so the stored section is not emptied along
                // with current.
                sectionList += current.toList()
                current.clear()
            }
            current += block
        }
        if (current.isNotEmpty()) {
            sectionList += current.toList()
        }

        return sectionList
    }
}
