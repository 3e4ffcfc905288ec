/*
 * Holds fixed composable lambdas for the social publish hub screen, each stored as a top-level
 * value so it can be passed straight into a slot: a title, a navigation icon, lazy-list items, row
 * content and button label content. Every lambda reads its text from string resources on
 * SocialPublishHubCopy or PublishMaterialLibraryCopy, its color from SysaTraColors and its text
 * style from SocialHubUiSpec. They share no state and need no call order.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.SocialPublishHubCopy

/**
 * Copies the section label style, changing only the font weight to SemiBold and keeping its other
 * attributes.
 */
internal val sectionTitleLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(SocialPublishHubCopy.titleRes()),
        color = SysaTraColors.textPrimary,
        style = SocialHubUiSpec.sectionLabelTextStyle.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the resource description lets screen
 * readers announce it.
 */
internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(SocialPublishHubCopy.backRes()),
    )
}

/**
 * The LazyItemScope receiver means this can only be invoked as a lazy list item's content.
 */
internal val introCardLambda: @Composable LazyItemScope.() -> Unit = {
    HubIntroCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}

/**
 * Stacks the two footnotes 6dp apart, implicit-learning text first and privacy text second.
 */
internal val footnotesLambda: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = stringResource(SocialPublishHubCopy.implicitLearningFootnoteRes()),
            color = SysaTraColors.textSecondary,
            style = SocialHubUiSpec.bodyTextStyle,
        )
        Text(
            text = stringResource(SocialPublishHubCopy.privacyFootnoteRes()),
            color = SysaTraColors.textSecondary,
            style = SocialHubUiSpec.bodyTextStyle,
        )
    }
}

/**
 * Uses the same 14dp horizontal and 12dp vertical inner padding as introTextLambda.
 */
internal val libraryRowLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The null description makes this icon decorative, so accessibility reads the row only
        // through its texts.
        Icon(
            imageVector = Icons.Outlined.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.primary,
        )
        // Weight 1f gives the text column all width left after the 18dp and 20dp icons and the two
        // 12dp gaps, so the chevron stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(PublishMaterialLibraryCopy.hubRowTitleRes()),
                color = SysaTraColors.textPrimary,
                style = SocialHubUiSpec.settingsRowTitleTextStyle,
            )
            // The 2dp top padding separates the detail line from the title.
            Text(
                text = stringResource(PublishMaterialLibraryCopy.hubRowDetailRes()),
                modifier = Modifier.padding(top = 2.dp),
                color = SysaTraColors.textSecondary,
                style = SocialHubUiSpec.bodyTextStyle,
            )
        }
        // The chevron is also auto-mirrored and decorative.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = SysaTraColors.textTertiary,
        )
    }
}

internal val introTextLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(SocialPublishHubCopy.introRes()),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        color = SysaTraColors.textSecondary,
        style = SocialHubUiSpec.bodyTextStyle,
    )
}

/**
 * Label content for the cold-start empty state's text button.
 */
internal val emptyActionTextLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(SocialPublishHubCopy.emptyColdStartActionRes()),
        color = SysaTraColors.primary,
        style = SocialHubUiSpec.emphasisBodyTextStyle,
    )
}
