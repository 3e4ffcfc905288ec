/*
 * Shows a full-screen dialog that lists generated longform variants and, after one is tapped,
 * switches the same dialog to a full-screen preview of that variant. A single remembered
 * `previewVariant` decides which mode is drawn: null draws the list, non-null draws the preview
 * and returns early. From the preview the user can adopt the variant, which calls `onSelect` and
 * then `onDismiss`, or copy it as Markdown. Pressing back only clears `previewVariant`, so the
 * list comes back without dismissing.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.service.LongformArticlePasteFormatter

/**
 * 长图文：多个文案版本选择。
 *
 * 点击某个版本进入全屏预览 [LongformArticlePreviewScreen]，可选用该版本或复制为 Markdown。
 */
@Composable
fun LongformVariantPickerSheet(
    variants: List<LongformGenerateVariant>,
    imagePool: List<ArticleImageAsset>,
    preset: String,
    onSelect: (LongformGenerateVariant) -> Unit,
    onDismiss: () -> Unit,
    resolveImageUri: (String) -> Uri? = { null },
) {
    // Holds the variant being previewed; it is local state only, so the caller learns nothing
    // until the user adopts a variant.
    var previewVariant by remember { mutableStateOf<LongformGenerateVariant?>(null) }
    // Captured during composition because the copy button's onClick lambda is not composable and
    // cannot read `LocalContext.current` itself.
    val context = LocalContext.current

    // Preview branch; `copied` is keyed on `variant.id`, so opening a different variant resets the
    // button label to its uncopied text.
    previewVariant?.let { variant ->
        var copied by remember(variant.id) { mutableStateOf(false) }
        // Same scaffold as the list mode, but with a bottom bar holding the two action buttons.
        SocialFullScreenDialogScaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = variant.label,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                    navigationIcon = {
                        TextButton(onClick = { previewVariant = null }) { Text("返回") }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = SysaTraColors.background,
                    ),
                )
            },
            bottomBar = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // `onSelect` runs before `onDismiss`, so the caller receives the chosen
                    // variant before it is asked to close the dialog.
                    SysaTraPrimaryButton(
                        onClick = {
                            onSelect(variant)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("选用此版本")
                    }
                    // Builds Markdown from the same title, blocks, image pool and preset that the
                    // preview renders, so the copied text matches what is shown, and then puts it
                    // on the clipboard.
                    SysaTraSecondaryOutlinedButton(
                        onClick = {
                            val md = LongformArticlePasteFormatter.markdown(
                                title = variant.title,
                                blocks = variant.blocks,
                                imagePool = imagePool,
                                preset = preset,
                            )
                            LongformClipboard.copyMarkdown(context, md)
                            copied = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Once a copy has happened, the label stays on the copied text until the
                        // variant changes or the preview leaves composition.
                        Text(
                            if (copied) {
                                stringResource(LongformArticleCopy.copiedMarkdownRes())
                            } else {
                                stringResource(LongformArticleCopy.copyMarkdownRes())
                            }
                        )
                    }
                }
            },
        ) {
            // Renders the selected variant's content with the caller's image URI resolver; the
            // default resolver returns null for every key.
            LongformArticlePreviewScreen(
                title = variant.title,
                blocks = variant.blocks,
                imagePool = imagePool,
                preset = preset,
                modifier = Modifier.fillMaxSize(),
                48,
                imageUriResolver = resolveImageUri,
            )
        }
        // Leaves the composable so the list scaffold is not composed underneath while a preview is
        // showing.
        return
    }

    // List mode; the cancel button calls `onDismiss` directly, and nothing is selected.
    SocialFullScreenDialogScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("选择文案版本") },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text("取消") }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
    ) {
        // The bottom content padding keeps the last item clear of the screen edge when the list is
        // scrolled to its end.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by `variant.id`; LazyColumn rejects duplicate keys, so ids must be
            // unique within `variants`.
            items(variants, key = { it.id }) { variant ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { previewVariant = variant }
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = variant.label,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SysaTraColors.textPrimary,
                    )
                    Text(
                        text = variant.title,
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textPrimary,
                    )
                    // Passes the block count to the resource helper to build the text; for
                    // example, a variant with 5 blocks passes 5.
                    Text(
                        text = LongformArticleCopy.variantBlockCount(
                            LocalContext.current.resources,
                            variant.blocks.size,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                    // The tap-to-preview hint uses the primary color so it stands out from the
                    // secondary-colored count line above it.
                    Text(
                        text = stringResource(LongformArticleCopy.variantTapToPreviewRes()),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.primary,
                    )
                }
            }
        }
    }
}
