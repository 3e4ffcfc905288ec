/*
 * Renders a preview of a longform article: a title, then each content block drawn according to its
 * kind. The blocks are first normalized against the image pool by LongformArticlePasteFormatter,
 * then handed one by one to LongformBlockView. That view switches on the block's kind string and
 * sends image blocks to LongformImageBlock. LongformImageBlock uses the caller's URI resolver
 * first, falls back to a URL looked up in the pool, and shows a placeholder when neither is
 * available. The only state kept is the scroll position in the full-size layout.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.service.LongformArticlePasteFormatter

/**
 * In compact mode the column fills only its width, is at least 220dp tall and does not scroll.
 * bottomPadding is applied only in the full-size branch. With the default resolver, which always
 * returns null, every image falls back to its pool URL.
 */
@Composable
fun LongformArticlePreviewScreen(title: String, blocks: List<ArticleBlock>, imagePool: List<ArticleImageAsset>, preset: String, modifier: Modifier = Modifier, bottomPadding: Int = 0, compact: Boolean = false, imageUriResolver: (String) -> Uri? = { null }) {
    // Only the exact string "douban" selects the background color; any other preset, including an
    // empty one, uses the surface color.
    val backgroundColor = if (preset == "douban") SysaTraColors.background else SysaTraColors.surface
    // Only the normalized list is rendered, but the original imagePool is still passed down for
    // the URL lookup.
    val normalizedBlocks = LongformArticlePasteFormatter.normalizeImageBlocks(blocks, imagePool)

    Column(
        modifier = modifier
            .then(
                if (compact) Modifier
                    .fillMaxWidth()
                    .heightIn(min = 220.dp)
                    .background(backgroundColor)
                    .padding(16.dp)
                else Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .padding(bottom = bottomPadding.dp)
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            modifier = Modifier.fillMaxWidth(),
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall
        )
        // Blocks are drawn in list order, 12dp apart, because of the column's spacedBy
        // arrangement.
        normalizedBlocks.forEach { block -> LongformBlockView(block, imagePool, imageUriResolver) }
    }
}

@Composable
private fun LongformBlockView(block: ArticleBlock, imagePool: List<ArticleImageAsset>, imageUriResolver: (String) -> Uri?) {
    // Kinds are matched as exact strings, and unknown kinds draw nothing. Null text in headings,
    // quotes and paragraphs is shown as an empty string.
    when (block.kind) {
        "heading" -> Text(block.text.orEmpty(), color = SysaTraColors.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        "quote" -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The quote bar is 3% of the row's width and a fixed 48dp tall, whatever the length of
            // the quote.
            Box(modifier = Modifier.padding(top = 2.dp).background(SysaTraColors.textSecondary.copy(alpha = 0.35f)).fillMaxWidth(0.03f).height(48.dp))
            Text(block.text.orEmpty(), color = SysaTraColors.textSecondary, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodyLarge)
        }
        "image" -> LongformImageBlock(block, imagePool, block.imageAssetId?.let(imageUriResolver))
        "divider" -> HorizontalDivider(color = SysaTraColors.border, modifier = Modifier.padding(vertical = 4.dp))
        "paragraph" -> Text(block.text.orEmpty(), color = SysaTraColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        else -> {}
    }
}

@Composable
private fun LongformImageBlock(block: ArticleBlock, imagePool: List<ArticleImageAsset>, uri: Uri?) {
    // A resolved URI wins. Otherwise the pool URL is used, and an empty URL counts as missing. For
    // example, a block with a null imageAssetId never calls the resolver, so uri is null and the
    // pool lookup receives null.
    val imageModel = uri ?: LongformArticlePasteFormatter.imageURL(imagePool, block.imageAssetId)?.takeIf { it.isNotEmpty() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        if (imageModel != null) {
            AsyncImage(model = imageModel, contentDescription = block.caption, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.FillWidth)
        } else {
            LongformImagePlaceholder()
        }
        // The caption is shown only when it is non-null and non-empty. It also serves as the
        // image's content description.
        if (block.caption.orEmpty().isNotEmpty()) Text(block.caption.orEmpty(), color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun LongformImagePlaceholder() {
    // The placeholder takes a fixed 160dp height and the same 8dp rounded corners as a loaded
    // image.
    Box(
        modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(8.dp)).background(SysaTraColors.textSecondary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Default.Photo, contentDescription = null, tint = SysaTraColors.textSecondary)
    }
}
