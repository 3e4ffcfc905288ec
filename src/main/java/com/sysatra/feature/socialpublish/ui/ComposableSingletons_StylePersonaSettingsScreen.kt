/*
 * Holds the fixed text and icon lambdas that the style persona settings screen hands to Compose
 * slots, so each is created once when the object initializes rather than on every recomposition.
 * Each label resolves its string with stringResource, using an id from StylePersonaSettingsCopy,
 * at composition time, so the text follows the current configuration. The receiver of each lambda
 * matches the slot it fills: RowScope for button content, LazyItemScope for a lazy list item, and
 * none for plain slots.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

// Shared composable slots used by the style persona settings screen.
internal object ComposableSingletons_StylePersonaSettingsScreen {
  /**
   * Copies the spec's title style and overrides only size and weight, so the other attributes of
   * titleTextStyle still apply.
   */
  internal val titleText: @Composable () -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.titleRes()), style =
        StylePersonaSettingsUiSpec.titleTextStyle.copy(fontSize = 17.sp, fontWeight =
        FontWeight.SemiBold))
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(StylePersonaSettingsCopy.backRes()))
  }

  /**
   * One line with ellipsis keeps long translations from growing the row.
   */
  internal val createFromTemplateText: @Composable () -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.createFromTemplateRes()),
        overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val createCustomBlankText: @Composable () -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.createCustomBlankRes()),
        overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  /**
   * The LazyItemScope receiver lets this be passed straight as a lazy list item's content.
   */
  internal val activeSectionHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.activeSectionRes()),
        color = SysaTraColors.TextPrimary, style =
        StylePersonaSettingsUiSpec.subtitleTextStyle.copy(fontWeight = FontWeight.SemiBold))
  }

  internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.saveRes()), color =
        SysaTraColors.Primary)
  }

  /**
   * Shares cancelRes with deleteCancelButtonText, so both cancel labels change together.
   */
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.cancelRes()))
  }

  /**
   * Same string as createCustomBlankText but with no line limit, so it wraps instead of
   * truncating.
   */
  internal val createCustomBlankWrappingText: @Composable () -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.createCustomBlankRes()))
  }

  internal val namePlaceholder: @Composable () -> Unit = {
    SocialPublishPlaceholderText(stringResource(StylePersonaSettingsCopy.namePlaceholderRes()))
  }

  internal val emojiPlaceholder: @Composable () -> Unit = {
    SocialPublishPlaceholderText(stringResource(StylePersonaSettingsCopy.emojiPlaceholderRes()))
  }

  /**
   * The Error color marks the destructive action, unlike the default-colored cancel label beside
   * it.
   */
  internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.deleteConfirmRes()), color
        = SysaTraColors.Error)
  }

  internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.cancelRes()))
  }

  internal val deleteConfirmTitle: @Composable () -> Unit = {
    Text(text =
        stringResource(StylePersonaSettingsCopy.deleteConfirmTitleRes()))
  }

  /**
   * Sized to 18dp and tinted secondary so the icon stays smaller and quieter than the row text.
   */
  internal val editIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Tune, contentDescription =
        stringResource(StylePersonaSettingsCopy.editA11yRes()), modifier =
        Modifier.size(18.dp), tint = SysaTraColors.TextSecondary)
  }
}
