/*
 * Shows a three-page guide either inside a nearly full-height modal bottom sheet or as a plain
 * screen. The sheet only wraps the screen and adds no state of its own. The screen keeps one piece
 * of state, the current page index. That index picks the page indicator, the illustration, the
 * title, the body and the button labels. The primary button moves forward and, on the last page,
 * hands control back through the finish callback. A back link moves backward. An optional reminder
 * row appears only on the third page and forwards taps to the caller.
 */
package com.sysatra.feature.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Nightlight
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.R as CommonR

/**
 * Sheet form of the guide. The same onDismiss runs when the user swipes the sheet away or taps
 * outside it, and when the guide itself finishes or is skipped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryOrganizingGuideSheet(
    onDismiss: () -> Unit,
    showReminder: Boolean = false,
    onReminderChoose: () -> Unit = {},
) {
    // Because partial expansion is skipped, the sheet opens straight to its full height, which
    // fillMaxHeight(0.95f) caps at 95% of the available height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.Background,
        modifier = Modifier.fillMaxHeight(0.95f),
    ) {
        // isReturning is fixed to false here, so the top button reads "skip" on the first page and
        // "done" on the later ones.
        LibraryOrganizingGuideScreen(
            isReturning = false,
            onFinished = onDismiss,
            showReminder = showReminder,
            onReminderChoose = onReminderChoose,
        )
    }
}

/**
 * Page index runs from 0 to 2, and the controls keep it there: Next only increments while the
 * index is below 2, and Back is only shown above 0. The index is held with plain remember, so it
 * starts at 0 again whenever this composable enters the composition anew.
 */
@Composable
fun LibraryOrganizingGuideScreen(
    isReturning: Boolean,
    onFinished: () -> Unit,
    showReminder: Boolean = false,
    onReminderChoose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var pageIndex by remember { mutableIntStateOf(0) }
    // Read once so the indicator, the title, the body and the scroll key all see the same page
    // during this composition.
    val page = pageIndex
    // A fresh scroll position for every page
    val contentScrollState = remember(page) { ScrollState(0) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(SysaTraColors.Background)
            .padding(horizontal = 24.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GuidePageIndicator(page = page)
            Spacer(modifier = Modifier.weight(1f))
            // This button ends the guide at once from any page; it never changes the page index.
            TextButton(onClick = onFinished) {
                Text(
                    text = stringResource(
                        if (isReturning || page == 0) {
                            R.string.library_guide_skip
                        } else {
                            R.string.library_guide_done
                        },
                    ),
                    color = SysaTraColors.Secondary,
                )
            }
        }

        // weight(1f) gives the scrolling middle all the leftover height, so the primary button and
        // the footer row stay pinned at the bottom however long a page is.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(contentScrollState)
                .padding(top = 8.dp, bottom = 16.dp),
        ) {
            GuideIllustration(page = page)
            Spacer(modifier = Modifier.height(22.dp))
            Text(
                text = stringResource(guideTitleRes(page)),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                color = SysaTraColors.TextPrimary,
            )

            Spacer(modifier = Modifier.height(12.dp))
            // The else branch covers page 2, and any other index would fall into it too.
            when (page) {
                0 -> GuidePrivacyPage()
                1 -> GuideFeaturesPage()
                else -> GuideTimePage(
                    showReminder = showReminder,
                    onReminderChoose = onReminderChoose,
                )
            }
        }

        // From page 0, two taps reach page 2. A third tap calls onFinished and leaves the index at
        // 2.
        SysaTraPrimaryButton(
            onClick = {
                if (pageIndex < 2) pageIndex = pageIndex + 1 else onFinished()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Shows "next" on pages 0 and 1 and "continue" on page 2, which matches what the click
            // above does.
            Text(
                text = stringResource(
                    if (pageIndex < 2) R.string.library_guide_next else R.string.library_guide_continue,
                ),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back link is hidden on page 0, so decrementing can never take the index below 0.
            if (page > 0) {
                Text(
                    text = stringResource(R.string.library_guide_back),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.Secondary,
                    modifier = Modifier.clickable { pageIndex = pageIndex - 1 },
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(R.string.library_guide_policy),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.Secondary,
                modifier = Modifier.clickable {
                    // Opens the policy page with an ACTION_VIEW intent, started from the context
                    // taken from the composition.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://photos-app.example/legal/privacy.html")),
                    )
                },
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Draws one bar per page. The current page's bar is 24dp wide in the secondary color, and the
 * others are 8dp wide in the border color.
 */
@Composable
private fun GuidePageIndicator(page: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The count of 3 has to match the page branches in the screen, in GuideIllustration and in
        // guideTitleRes, and the "< 2" checks on the button. Adding a page means changing all of
        // them together.
        repeat(3) { index ->
            Box(
                modifier = Modifier
                    .height(5.dp)
                    .width(if (index == page) 24.dp else 8.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (index == page) SysaTraColors.Secondary else SysaTraColors.Border),
            )
        }
    }
}

/**
 * Picks one icon per page with the same 0, 1, else mapping as the titles. contentDescription is
 * null, so accessibility services skip the icon as decorative.
 */
@Composable
fun GuideIllustration(page: Int) {
    val icon = when (page) {
        0 -> Icons.Outlined.Memory
        1 -> Icons.Outlined.WbSunny
        else -> Icons.Outlined.Nightlight
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = SysaTraColors.Secondary,
        )
    }
}

/**
 * First page: an intro paragraph followed by three icon cards, each built from a title string and
 * a body string.
 */
@Composable
private fun GuidePrivacyPage() {
    GuideBody(stringResource(R.string.library_guide_privacy_body))
    Spacer(modifier = Modifier.height(12.dp))
    GuideDetailCard(
        icon = Icons.Outlined.Memory,
        title = stringResource(R.string.library_guide_local_title),
        body = stringResource(R.string.library_guide_local_body),
    )
    Spacer(modifier = Modifier.height(10.dp))
    GuideDetailCard(
        icon = Icons.Outlined.Place,
        title = stringResource(R.string.library_guide_location_title),
        body = stringResource(R.string.library_guide_location_body),
    )
    Spacer(modifier = Modifier.height(10.dp))
    GuideDetailCard(
        icon = Icons.Outlined.CloudUpload,
        title = stringResource(R.string.library_guide_cloud_title),
        body = stringResource(R.string.library_guide_cloud_body),
    )
}

/**
 * Second page. Its card texts mix strings from this module's R with strings from the common
 * module's CommonR, so a change to the CommonR strings also changes what this page shows.
 */
@Composable
private fun GuideFeaturesPage() {
    GuideBody(stringResource(R.string.library_guide_features_body))
    Spacer(modifier = Modifier.height(12.dp))
    GuideDetailCard(
        icon = Icons.Outlined.Place,
        title = stringResource(R.string.library_guide_capability_places),
        body = stringResource(CommonR.string.library_capability_reading_purpose),
    )
    Spacer(modifier = Modifier.height(10.dp))
    GuideDetailCard(
        icon = Icons.Outlined.WbSunny,
        title = stringResource(CommonR.string.library_capability_people),
        body = stringResource(CommonR.string.library_capability_people_purpose),
    )
    Spacer(modifier = Modifier.height(10.dp))
    GuideDetailCard(
        icon = Icons.Outlined.Memory,
        title = stringResource(CommonR.string.library_capability_semantic),
        body = stringResource(R.string.library_guide_capability_semantic_purpose),
    )
}

/**
 * Third page. It always shows two cards and a scheduling paragraph. The tappable reminder row is
 * added only when showReminder is true.
 */
@Composable
private fun GuideTimePage(
    showReminder: Boolean,
    onReminderChoose: () -> Unit,
) {
    GuideBody(stringResource(R.string.library_guide_time_body))
    Spacer(modifier = Modifier.height(12.dp))
    GuideDetailCard(
        icon = Icons.Outlined.WbSunny,
        title = stringResource(R.string.library_guide_foreground_title),
        body = stringResource(R.string.library_guide_foreground_body),
    )
    Spacer(modifier = Modifier.height(10.dp))
    GuideDetailCard(
        icon = Icons.Outlined.Nightlight,
        title = stringResource(R.string.library_guide_night_title),
        body = stringResource(R.string.library_guide_night_body),
    )
    Spacer(modifier = Modifier.height(12.dp))
    GuideBody(stringResource(R.string.library_guide_scheduling))
    if (showReminder) {
        Spacer(modifier = Modifier.height(12.dp))
        // The modifier order is background, then clickable, then padding. That way the rounded
        // surface, the ripple and the touch target all cover the 16dp padding and not just the
        // text.
        Text(
            text = stringResource(R.string.library_guide_reminder_choose),
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.Secondary,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = SysaTraColors.Surface,
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable(onClick = onReminderChoose)
                .padding(16.dp),
        )
    }
}

@Composable
private fun GuideBody(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = SysaTraColors.TextSecondary,
    )
}

/**
 * Shared card layout. The icon keeps a fixed 28dp on the left. The text column takes the remaining
 * width through weight(1f), so long titles or bodies wrap instead of pushing the icon aside.
 */
@Composable
private fun GuideDetailCard(
    icon: ImageVector,
    title: String,
    body: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = SysaTraColors.Surface,
                shape = RoundedCornerShape(16.dp),
            )
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = SysaTraColors.Secondary,
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = SysaTraColors.TextPrimary,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.TextSecondary,
            )
        }
    }
}

/**
 * Maps the page index to a title resource. Index 2 and any larger value get the time title,
 * matching the else branches in the screen and in GuideIllustration.
 */
private fun guideTitleRes(page: Int): Int = when (page) {
    0 -> R.string.library_guide_privacy_title
    1 -> R.string.library_guide_features_title
    else -> R.string.library_guide_time_title
}
