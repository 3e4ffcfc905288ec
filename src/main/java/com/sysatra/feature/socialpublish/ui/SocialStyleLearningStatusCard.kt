/*
 * Renders the style-learning state held in a StyleLearningStatusSummary, along with a settings
 * divider and an import prompt. The status card builds its body once as a lambda and then places
 * it in either a rounded Surface or a plain Column. Fixed strings come through stringResource,
 * while the count-bearing lines are built by copy helpers from the current Resources. None of
 * these composables keeps any state. Callbacks are only passed on to buttons.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.socialpublish.domain.SocialPublishHubCopy
import com.sysatra.feature.socialpublish.domain.SocialStyleLearningCopy
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService

/**
 * 风格学习状态：
 *
 * - `hero=true`：醒目图标与标题，提供 `onPrimaryAction` 时显示主按钮；`hero=false`：紧凑标题；
 * - `wrapInCard=true`：外层为圆角卡片并显示隐私说明；`wrapInCard=false`：无卡片、无水平内边距，与列表同框。
 *
 * 颜色：`SysaTraColors.primary`（图标）、`textPrimary`（标题）、`textSecondary`（正文），
 * 以及样本不足时提示所用的 `warning`。
 */
@Composable
fun SocialStyleLearningStatusCard(
    status: StyleProfileRebuildService.StyleLearningStatusSummary,
    hero: Boolean,
    modifier: Modifier = Modifier,
    wrapInCard: Boolean = true,
    onPrimaryAction: (() -> Unit)? = null,
) {
    // The body is held in one lambda so that both wrappers at the end draw identical content. Only
    // the 14.dp horizontal inset and the footnote depend on wrapInCard.
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(
                horizontal = if (wrapInCard) 14.dp else 0.dp,
                vertical = if (hero) 10.dp else 8.dp,
            ),
        ) {
            // The header row shows a 16.dp icon and then the title, offset by 8.dp. Both the icon
            // and the title text switch on hero.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (hero) Icons.Filled.AutoAwesome else Icons.Outlined.FormatQuote,
                    contentDescription = null,
                    tint = SysaTraColors.primary,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    text = if (hero) {
                        stringResource(SocialStyleLearningCopy.heroTitleRes())
                    } else {
                        stringResource(SocialStyleLearningCopy.compactTitleRes())
                    },
                    style = if (hero) SocialHubUiSpec.heroTitleTextStyle else SocialHubUiSpec.compactTitleTextStyle,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // A summary with zero samples shows only the import hint. Any positive count shows the
            // total, then an optional tone line, then the per-platform lines.
            if (status.totalSamples == 0) {
                Text(
                    text = stringResource(SocialStyleLearningCopy.emptyBodyWithImportRes()),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(top = 10.dp),
                )
            } else {
                Text(
                    text = SocialStyleLearningCopy.totalLearned(
                        LocalContext.current.resources,
                        status.totalSamples,
                    ),
                    style = SocialHubUiSpec.emphasisBodyTextStyle,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // A blank or whitespace-only tone descriptor drops the tone line entirely rather
                // than rendering an empty row.
                if (status.toneDescriptor.isNotBlank()) {
                    Text(
                        text = SocialStyleLearningCopy.toneLine(LocalContext.current.resources, status.toneDescriptor),
                        style = SocialHubUiSpec.bodyTextStyle,
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // Platforms with no samples are skipped, and the rest keep the order of
                // platformStatuses. For example, counts A=3, B=0, C=2 give two lines, for A and
                // then C.
                status.platformStatuses.filter { it.sampleCount > 0 }.forEach { platformStatus ->
                    Text(
                        text = SocialStyleLearningCopy.platformLine(
                            LocalContext.current.resources,
                            stringResource(platformStatus.platform.displayShortNameRes()),
                            platformStatus.sampleCount,
                        ),
                        style = SocialHubUiSpec.bodyTextStyle,
                        color = SysaTraColors.textPrimary,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
            // This check is independent of the totalSamples branch above, so the warning can
            // follow either the empty hint or the learned counts.
            if (status.isColdStart) {
                // 样本不足时的提示：剩余数量取自 samplesUntilTrusted
                Text(
                    text = SocialStyleLearningCopy.needMore(LocalContext.current.resources, status.samplesUntilTrusted),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.warning,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The privacy footnote is tied to the card form only. The flat list form never shows
            // it.
            if (wrapInCard) {
                Text(
                    text = stringResource(SocialPublishHubCopy.privacyFootnoteRes()),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // The button needs both hero and a non-null action. A callback passed with hero=false
            // is silently not shown.
            if (hero && onPrimaryAction != null) {
                SysaTraPrimaryButton(
                    onClick = onPrimaryAction,
                    modifier = Modifier
                        .padding(top = 10.dp),
                    heightDp = 40,
                ) {
                    Text(text = stringResource(SocialStyleLearningCopy.rebuildButtonRes()))
                }
            }
        }
    }
    // The caller's modifier, widened with fillMaxWidth, goes only on the outer wrapper. The inner
    // Column always starts from a fresh Modifier.
    if (wrapInCard) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = SysaTraColors.surface,
            shadowElevation = 0.5.dp,
        ) {
            content()
        }
    } else {
        Column(modifier = modifier.fillMaxWidth()) {
            content()
        }
    }
}

/**
 * A settings-list separator inset 40.dp from the start edge. It uses the border color at 55%
 * alpha.
 */
@Composable
fun SocialHubSettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 40.dp),
        color = SysaTraColors.border.copy(alpha = 0.55f),
    )
}

/**
 * 风格学习引导卡：提示导入素材，提供导入与忽略两个按钮，不是模态。
 *
 * 文案来源：[PublishMaterialLibraryCopy.draftPromptTitleRes] / [PublishMaterialLibraryCopy.draftPromptBody]。
 */
@Composable
fun SocialStyleLearningDraftPrompt(
    status: StyleProfileRebuildService.StyleLearningStatusSummary,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The prompt sits on an 8% alpha tint of the primary color with no shadow elevation, unlike
    // the status card's surface.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.primary.copy(alpha = 0.08f),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(PublishMaterialLibraryCopy.draftPromptTitleRes()),
                style = SocialHubUiSpec.emphasisBodyTextStyle,
                color = SysaTraColors.textPrimary,
            )
            // The body is built from samplesUntilTrusted, the same count that the status card uses
            // for its cold-start warning.
            Text(
                text = PublishMaterialLibraryCopy.draftPromptBody(
                    LocalContext.current.resources,
                    status.samplesUntilTrusted,
                ),
                style = SocialHubUiSpec.bodyTextStyle,
                color = SysaTraColors.textSecondary,
            )
            // Each button takes weight 1f and passes fillMaxWidth = false, so the row's width is
            // split evenly between the two buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SysaTraPrimaryButton(
                    onClick = onImport,
                    modifier = Modifier.weight(1f),
                    heightDp = 36,
                    fillMaxWidth = false,
                ) {
                    Text(text = stringResource(PublishMaterialLibraryCopy.importActionRes()))
                }
                // Dismiss only calls onDismiss. Any hiding or remembering of the prompt is up to
                // the caller.
                SysaTraSecondaryOutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    heightDp = 36,
                    fillMaxWidth = false,
                ) {
                    Text(text = stringResource(PublishMaterialLibraryCopy.draftPromptLaterRes()))
                }
            }
        }
    }
}
