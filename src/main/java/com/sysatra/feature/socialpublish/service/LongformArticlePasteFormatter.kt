/*
 * Renders article blocks as Markdown for pasting and turns image block asset ids into URLs from an
 * image pool. resolveAssetId tries an exact id, then a 1-based position, then a prefix match in
 * either direction; imageURL and normalizeImageBlocks both build on it. The chunk overload renders
 * one segment, with options chosen by whether the chunk is first or last.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformArticleChunkSplitter
import com.sysatra.feature.socialpublish.domain.LongformPasteFormatOptions

object LongformArticlePasteFormatter {
    fun resolveAssetId(pool: List<ArticleImageAsset>, assetId: String?): String? {
        // A null or whitespace-only id becomes empty and resolves to null.
        val id = assetId?.trim().orEmpty()
        if (id.isEmpty() || pool.isEmpty()) return null
        // An exact match wins over the position rule, so an asset whose id is literally "2" beats
        // position 2.
        if (pool.any { it.assetId == id }) return id

        // With a pool of 3, "2" gives the second asset; "0" or "4" fall through to prefix
        // matching.
        val n = id.toIntOrNull()
        if (n != null && n in 1..pool.size) {
            return pool[n - 1].assetId
        }

        // Takes the first asset in pool order where either id is a prefix of the other: "abc"
        // matches "abcd", and "abcd1" matches "abcd".
        return pool.firstOrNull { asset ->
            asset.assetId.startsWith(id) || id.startsWith(asset.assetId)
        }?.assetId
    }

    fun imageURL(pool: List<ArticleImageAsset>, assetId: String?): String? {
        val id = resolveAssetId(pool, assetId) ?: return null
        return pool.firstOrNull { it.assetId == id }?.url
    }

    fun markdown(
        title: String,
        blocks: List<ArticleBlock>,
        imagePool: List<ArticleImageAsset>,
        preset: String,
        aiLabel: String? = null,
        options: LongformPasteFormatOptions = LongformPasteFormatOptions.FULL_ARTICLE
    ): String {
        val lines = mutableListOf<String>()
        if (options.includeTitle) {
            lines += "# $title"
            lines += ""
        }
        if (options.includePresetPrefix) {
            // Only these two presets get a prefix line; any other preset adds nothing.
            when (preset) {
                "reddit" -> {
                    lines += "*(Trip report · CDN images below)*"
                    lines += ""
                }
                "flyertalk" -> {
                    lines += "<!-- FlyerTalk: Markdown with hotlinked images -->"
                    lines += ""
                }
            }
        }
        for (block in blocks) {
            // Blocks of any other kind are skipped without output.
            when (block.kind) {
                "paragraph" -> {
                    val text = block.text.orEmpty()
                    // Empty paragraphs are dropped, but headings and quotes are written even when
                    // their text is empty.
                    if (text.isNotEmpty()) {
                        lines += text
                        lines += ""
                    }
                }
                "heading" -> {
                    lines += "## ${block.text.orEmpty()}"
                    lines += ""
                }
                "quote" -> {
                    lines += "> ${block.text.orEmpty()}"
                    lines += ""
                }
                "divider" -> {
                    lines += "---"
                    lines += ""
                }
                "image" -> {
                    // An unresolved image is still written, with an empty URL.
                    val url = imageURL(imagePool, block.imageAssetId).orEmpty()
                    val alt = block.caption.orEmpty()
                    lines += "![$alt]($url)"
                    lines += ""
                }
            }
        }
        if (options.appendAILabel && !aiLabel.isNullOrEmpty()) {
            // Together with the last block's trailing blank line, this leaves two blank lines
            // before the label.
            lines += ""
            lines += aiLabel
        }
        // Trimming removes the last block's trailing blank line and any leading whitespace; the
        // result ends with exactly one newline, so empty output is just "\n".
        return lines.joinToString("\n").trim() + "\n"
    }

    /**
     * Chunk indexes are 0-based, so the last chunk is the one at totalChunkCount - 1.
     */
    fun markdown(
        chunk: LongformArticleChunkSplitter.Chunk,
        totalChunkCount: Int,
        title: String,
        imagePool: List<ArticleImageAsset>,
        preset: String,
        aiLabel: String? = null
    ): String = markdown(
        title = title,
        blocks = chunk.blocks,
        imagePool = imagePool,
        preset = preset,
        aiLabel = aiLabel,
        options = LongformPasteFormatOptions.segmentCopy(
            isFirstChunk = chunk.index == 0,
            isLastChunk = chunk.index == totalChunkCount - 1
        )
    )

    /** 把图片 block 的 assetId 规范为图片池中的 assetId；无法解析时按图片出现顺序取池中对应项。 */
    fun normalizeImageBlocks(blocks: List<ArticleBlock>, pool: List<ArticleImageAsset>): List<ArticleBlock> {
        // Counts image blocks only and advances even when resolution succeeds, so an unresolvable
        // id in the third image falls back to pool position 2.
        var imageIndex = 0
        return blocks.map { block ->
            if (block.kind != "image") return@map block
            val resolved = resolveAssetId(pool, block.imageAssetId)
                ?: pool.getOrNull(imageIndex)?.assetId
            imageIndex += 1
            // Blocks whose id is unchanged or still unresolved are returned as the same instance.
            if (resolved != null && resolved != block.imageAssetId) {
                block.copy(imageAssetId = resolved)
            } else {
                block
            }
        }
    }
}
