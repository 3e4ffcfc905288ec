/*
 * Holds the caption-credits paywall's fixed composable content as top-level lambda values, each
 * reading its text from CaptionCreditsPaywallCopy resource IDs through stringResource, so strings
 * follow the current locale. The RowScope-receiver lambdas can only be passed where a caller
 * supplies a Row scope, such as button content, and the ColumnScope one only where a Column scope
 * is supplied.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.components.SysaTraEmptyStateCard

/**
 * Passes the caller's dismiss callback unchanged to CaptionCreditsMembershipPlaceholder, so the
 * invoker decides what dismissal does.
 */
internal val captionCreditsPlaceholder: @Composable (() -> Unit) -> Unit = { onDismiss ->
  CaptionCreditsMembershipPlaceholder(onDismiss = onDismiss)
}

internal val alertCtaText: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(CaptionCreditsPaywallCopy.alertCtaRes()))
}

internal val alertCancelText: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(CaptionCreditsPaywallCopy.cancelRes()))
}

internal val alertTitleText: @Composable () -> Unit = {
  Text(text = stringResource(CaptionCreditsPaywallCopy.alertTitleRes()))
}

internal val alertBodyText: @Composable () -> Unit = {
  Text(text = stringResource(CaptionCreditsPaywallCopy.alertBodyRes()))
}

/**
 * The only text slot here with a custom style; the explicit SemiBold weight overrides whatever
 * weight titleMedium carries.
 */
internal val membershipTitleText: @Composable () -> Unit = {
  Text(
    text = stringResource(CaptionCreditsPaywallCopy.membershipTitleRes()),
    style = MaterialTheme.typography.titleMedium,
    fontWeight = FontWeight.SemiBold,
  )
}

internal val membershipDoneText: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(CaptionCreditsPaywallCopy.membershipDoneRes()))
}

/**
 * Reuses the membership title resource, so editing that string changes both this card and
 * membershipTitleText; padding applied after fillMaxSize insets the content 24.dp inside the full
 * area.
 */
internal val membershipEmptyState: @Composable ColumnScope.() -> Unit = {
  SysaTraEmptyStateCard(
    emoji = "\uD83D\uDC8E",
    title = stringResource(CaptionCreditsPaywallCopy.membershipTitleRes()),
    body = stringResource(CaptionCreditsPaywallCopy.membershipPlaceholderRes()),
    modifier = Modifier
      .fillMaxSize()
      .padding(24.dp),
  )
}
