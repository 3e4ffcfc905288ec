/*
 * Builds copy/share text by collecting trimmed, non-empty pieces in order and joining them with
 * blank lines.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.ArticleBlock

/**
 * 从块列表渲出复制/分享用的纯文本:标题与各块文本去首尾空白后以空行分隔,图片块渲占位串。
 */
object MemoirPlainTextRenderer {
    const val IMAGE_PLACEHOLDER = "[图片]"

    fun plainText(
        title: String,
        blocks: List<ArticleBlock>,
    ): String {
        val parts = mutableListOf<String>()
        title.trim().takeIf { it.isNotEmpty() }?.let(parts::add)
        // Image blocks always emit the placeholder, even without text. Other blocks with null or
        // blank text are skipped, leaving no empty paragraphs.
        blocks.forEach { block ->
            when (block.kind) {
                "image" -> parts += IMAGE_PLACEHOLDER
                else -> block.text?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let(parts::add)
            }
        }
        return parts.joinToString("\n\n")
    }
}
