/*
 * Composables that draw an album description entry row and turn summary parts and chips into
 * display strings. Summary parts come from AlbumDescriptionFactsSummarizer.summaryParts and each
 * is rendered by the private albumDescriptionSummaryPartText. Inside a part, items are joined with
 * the localized list separator, while whole parts are joined with a fixed " · ". Chips, rule
 * sections and summaries share the same people formatter. All strings are read with
 * stringResource, so every function here must run inside composition.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDescriptionFactsDto
import com.sysatra.core.model.AlbumDescriptionRulesDto
import com.sysatra.feature.albums.R

/** 相册入口：区块标题与右箭头，整行可点击并提供无障碍描述；`updated == true` 时展示更新 Badge。 */
@Composable
fun AlbumDescriptionSection(
    updated: Boolean = false,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row's spoken description is the section title, plus the badge text after a single space
    // when updated is true, so one announcement covers both visible texts.
    val a11yDesc =
        buildString {
            append(stringResource(AlbumDescriptionCopy.sectionTitleRes()))
            if (updated) {
                append(' ')
                append(stringResource(AlbumDescriptionCopy.updatedBadgeRes()))
            }
        }
    // The semantics and clickable modifiers come before padding, so the padded 4dp/6dp margin is
    // part of the tap target and the described node.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = a11yDesc }
                .clickable(onClick = onOpen)
                .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's content description is null because the row's description already names the
        // section.
        Icon(Icons.AutoMirrored.Outlined.MenuBook, null, modifier = Modifier.size(14.dp), tint = SysaTraColors.primary)
        Text(
            stringResource(AlbumDescriptionCopy.sectionTitleRes()),
            color = SysaTraColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 15.sp,
        )
        if (updated) {
            Text(
                stringResource(AlbumDescriptionCopy.updatedBadgeRes()),
                color = SysaTraColors.primary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp,
            )
        }
        // A weighted spacer takes the leftover width, which pushes the arrow to the end edge
        // whether or not the badge is shown.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            modifier = Modifier.size(16.dp),
            tint = SysaTraColors.textTertiary,
        )
    }
}

/** 摘要：各片段以 “ · ” 连接；没有片段时返回 null。 */
@Composable
fun albumDescriptionSummaryLine(
    facts: AlbumDescriptionFactsDto,
    rules: AlbumDescriptionRulesDto? = null,
): String? {
    val parts = AlbumDescriptionFactsSummarizer.summaryParts(facts, rules)
    // Returning null instead of an empty string signals to the caller that there is no summary
    // line at all.
    if (parts.isEmpty()) return null
    val sep = stringResource(R.string.albums_desc_list_separator)
    // Each part is rendered with the list separator inside it, then the parts are joined with " ·
    // ". For example, Places ["A","B"] followed by a TimeSegments part gives "A<sep>B · <segments
    // text>".
    return buildList {
        for (part in parts) {
            add(albumDescriptionSummaryPartText(part, sep))
        }
    }.joinToString(" · ")
}

/** 地点 / 人物 chip 内的文案，由 chip 类型决定。 */
@Composable
fun albumDescriptionChipText(chip: AlbumDescriptionChip): String {
    // The separator is read unconditionally because stringResource calls must not depend on which
    // branch runs.
    val sep = stringResource(R.string.albums_desc_list_separator)
    return when (chip) {
        is AlbumDescriptionChip.Literal -> chip.text
        is AlbumDescriptionChip.Places -> chip.names.joinToString(sep)
        is AlbumDescriptionChip.People ->
            formatNamedAndMorePeople(chip.named, chip.unnamedCount, sep)
    }
}

/** 规则区块文案：EventRules 各项以 “ · ” 连接，其余类型同摘要片段；part 为 null 或无内容时返回 null。 */
@Composable
fun albumDescriptionSectionRulesText(part: AlbumDescriptionSummaryPart?): String? {
    if (part == null) return null
    // EventRules is handled here rather than by the shared formatter, which joins the same tokens
    // with the list separator instead of " · ".
    if (part is AlbumDescriptionSummaryPart.EventRules) {
        val tokens =
            buildList {
                part.dateWindow?.let { add(it) }
                part.peopleText?.let { add(it) }
                part.includeScreenshots?.let { si ->
                    add(
                        stringResource(
                            if (si) R.string.albums_desc_with_screenshots else R.string.albums_desc_without_screenshots,
                        ),
                    )
                }
            }
        // Null fields are skipped, and when all three are null the result is null rather than an
        // empty string.
        return tokens.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }
    // Any other part type goes through the shared formatter, so its result is never null.
    return albumDescriptionSummaryPartText(part, stringResource(R.string.albums_desc_list_separator))
}

@Composable
private fun albumDescriptionSummaryPartText(
    part: AlbumDescriptionSummaryPart,
    sep: String,
): String =
    when (part) {
        is AlbumDescriptionSummaryPart.Literal -> part.text
        is AlbumDescriptionSummaryPart.Places -> part.names.joinToString(sep)
        is AlbumDescriptionSummaryPart.TimeSegments -> run {
            // The count is passed as a format argument. When truncated is set, the "more" text is
            // appended directly, with no separator.
            var s = stringResource(R.string.albums_desc_time_segments, part.count)
            if (part.truncated) s += stringResource(R.string.albums_desc_ellipsis_more)
            s
        }
        is AlbumDescriptionSummaryPart.People ->
            formatNamedAndMorePeople(part.named, part.unnamedCount, sep)
        is AlbumDescriptionSummaryPart.EventRules ->
            buildList {
                part.dateWindow?.let { add(it) }
                part.peopleText?.let { add(it) }
                part.includeScreenshots?.let { si ->
                    add(
                        stringResource(
                            if (si) R.string.albums_desc_with_screenshots else R.string.albums_desc_without_screenshots,
                        ),
                    )
                }
            }.joinToString(sep)
    }

/**
 * Builds people text in two chunks joined by a space. Named people are joined with the separator,
 * and a positive unnamedCount adds the "and more" string. For example, ["A","B"] with 3 gives
 * "A<sep>B" followed by a space and the count-3 string. With no names and a zero count, it returns
 * an empty string.
 */
@Composable
private fun formatNamedAndMorePeople(
    named: List<String>,
    unnamedCount: Int,
    sep: String,
): String {
    val chunks = mutableListOf<String>()
    if (named.isNotEmpty()) {
        chunks += named.joinToString(sep)
    }
    if (unnamedCount > 0) {
        chunks += stringResource(R.string.albums_desc_and_more_people, unnamedCount)
    }
    return chunks.joinToString(" ")
}
